/*
 * Replacement for the test-conductor plug-in's configuration: settings kept by key, whatever
 * the key's case.
 */
package com.btces.tcdev.foundations.configuration;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Settings by key, whatever the key's case. A later addSetting replaces an earlier one.
 */
public class Configuration implements IConfiguration {

	private final Map<String, String> itsSettings = new HashMap<>();

	@Override
	public void addSetting(String key, String value) {
		itsSettings.put(key.toLowerCase(Locale.ENGLISH), value);
	}

	@Override
	public String getSetting(String key) {
		String value = itsSettings.get(key.toLowerCase(Locale.ENGLISH));
		if (value != null && value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	@Override
	public Boolean getBooleanSetting(String key, Boolean defaultValue) {
		String value = getSetting(key);
		if (value == null) {
			return defaultValue;
		}
		value = value.trim();
		if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
			return Boolean.valueOf(value);
		}
		return defaultValue;
	}

	@Override
	public Integer getIntegerSetting(String key, Integer defaultValue) {
		String value = getSetting(key);
		try {
			return (value != null) ? Integer.valueOf(value.trim()) : defaultValue;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
