/*
 * Stand-in for the server's XML element class: a name (interned, so names compare with ==),
 * attributes, child elements and character data, written out as XML by toString().
 */
package telnolor.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Element {
	private final String name;
	private final String cdata;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<Element> children = new ArrayList<Element>();

	public Element(String name) {
		this(name, null);
	}

	public Element(String name, String cdata) {
		this.name = name.intern();
		this.cdata = cdata;
	}

	public void addChild(Element child) {
		children.add(child);
	}

	public String getAttribute(String key) {
		return attributes.get(key);
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}

	public List<Element> getChildren() {
		return children;
	}

	public String getName() {
		return name;
	}

	public void setAttribute(String key, String value) {
		attributes.put(key, value);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> attr : attributes.entrySet()) {
			sb.append(' ').append(attr.getKey()).append("=\"").append(escape(attr.getValue())).append('"');
		}
		if (cdata == null && children.isEmpty()) {
			return sb.append("/>").toString();
		}
		sb.append('>');
		for (Element child : children) {
			sb.append(child);
		}
		if (cdata != null) {
			sb.append(escape(cdata));
		}
		return sb.append("</").append(name).append('>').toString();
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
