/*
 * Replacement for the test-conductor plug-in's configuration interface: settings by key, read as
 * text, boolean or integer.
 */
package com.btces.tcdev.foundations.configuration;

/**
 * Settings by key, whatever the key's case.
 */
public interface IConfiguration {

	/** Sets a setting; a null value leaves it unset. */
	void addSetting(String key, String value);

	/** Returns the setting without one pair of surrounding double quotes, or null when unset. */
	String getSetting(String key);

	/** Returns the setting as a boolean, or the default when it is unset or no boolean. */
	Boolean getBooleanSetting(String key, Boolean defaultValue);

	/** Returns the setting as an integer, or the default when it is unset or no integer. */
	Integer getIntegerSetting(String key, Integer defaultValue);
}
