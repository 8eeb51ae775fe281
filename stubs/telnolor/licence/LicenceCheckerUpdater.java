/*
 * Stand-in for the licence service's updater: holds the server statistics that reports read.
 */
package telnolor.licence;

import telnolor.stats.StatisticsList;

public class LicenceCheckerUpdater {
	public interface StatisticsHolder {
		StatisticsList getAllStats();
	}

	public static volatile StatisticsHolder stats;
}
