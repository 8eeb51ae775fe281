/*
 * Stand-in for the licence service's callback: gives the component's data for the licence report.
 */
package telnolor.licence;

import telnolor.xml.Element;

public class LicenceCheckerUpdateCallbackImpl {
	private final String componentName;

	public LicenceCheckerUpdateCallbackImpl(String componentName) {
		this.componentName = componentName;
	}

	public Element getComponentAdditionalData() {
		Element data = new Element("additionalData");
		data.addChild(new Element("component", componentName));
		return data;
	}
}
