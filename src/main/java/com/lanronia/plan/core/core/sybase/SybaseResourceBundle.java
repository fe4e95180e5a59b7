/*
 * Reads strings from the SybaseResources bundle in this class's package, loaded once at class
 * initialization; a missing key throws MissingResourceException.
 */
package com.lanronia.plan.core.core.sybase;

import java.util.ResourceBundle;

public final class SybaseResourceBundle {

	private static final String RESOURCE_BASE_NAME =
		SybaseResourceBundle.class.getPackage().getName()
		+ ".SybaseResources";
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(
				RESOURCE_BASE_NAME);
	
	private SybaseResourceBundle() {
	}
	
	
	
	public static String getString(String key) {
		return BUNDLE.getString(key);
	}
}
