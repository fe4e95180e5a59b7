/*
 * Reads DB2 strings from the DB2Resources bundle beside this class, preferring version-suffixed
 * keys.
 */
package com.lanronia.plan.core.core.db2;

import java.util.ResourceBundle;

public final class DB2ResourceBundle {

	private static final String RESOURCE_BASE_NAME =
		DB2ResourceBundle.class.getPackage().getName()
		+ ".DB2Resources";
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(
				RESOURCE_BASE_NAME);
	
	private DB2ResourceBundle() {
	}
	
	
	
	/**
	 * For key "k" and version 10 it tries "k10", "k9", "k8", then plain "k"; a missing plain key
	 * throws.
	 */
	public static String getString(String key, int fullServerVersion) {
		int currentVersion = fullServerVersion;
		while (currentVersion >= 8) {
			try {
				return BUNDLE.getString(key + (currentVersion--));
			} catch (Exception ex) {
			}
		}
		return BUNDLE.getString(key);
	}
}
