/*
 * Stand-in for the server's statistics list: values kept as text under "component/description".
 */
package telnolor.stats;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;

public class StatisticsList {
	private final Map<String, String> stats = new LinkedHashMap<String, String>();

	public void add(String comp, String description, long value, Level level) {
		stats.put(comp + "/" + description, String.valueOf(value));
	}

	public Object getValue(String key) {
		return stats.get(key);
	}

	@Override
	public String toString() {
		return stats.toString();
	}
}
