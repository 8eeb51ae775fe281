/*
 * Stand-in for the licence service's checker. There is no licence server here, so every check
 * takes the component's report from its callback, logs it and refuses.
 */
package telnolor.licence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import telnolor.xml.Element;

public class LicenceChecker {
	private static final Logger log = Logger.getLogger(LicenceChecker.class.getName());
	private static final Map<String, LicenceChecker> checkers = new ConcurrentHashMap<String, LicenceChecker>();
	private final String name;
	private final LicenceCheckerUpdateCallbackImpl callback;
	private volatile Element lastReport;

	private LicenceChecker(String name, LicenceCheckerUpdateCallbackImpl callback) {
		this.name = name;
		this.callback = callback;
	}

	/**
	 * A new checker for the component, replacing the one given out before under that name.
	 */
	public static LicenceChecker getLicenceChecker(String name, LicenceCheckerUpdateCallbackImpl callback) {
		LicenceChecker checker = new LicenceChecker(name, callback);
		checkers.put(name, checker);
		return checker;
	}

	public static LicenceChecker getLicenceChecker(String name) {
		return checkers.get(name);
	}

	public boolean checkLicence() {
		lastReport = callback.getComponentAdditionalData();
		log.log(Level.WARNING, "No licence server here, licence refused for: {0}, report: {1}",
				new Object[] { name, lastReport });
		return false;
	}

	public Element getLastReport() {
		return lastReport;
	}
}
