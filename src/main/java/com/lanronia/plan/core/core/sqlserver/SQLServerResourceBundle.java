/*
 * Reads strings from the SQLServerResources bundle in this class's package, loaded once at class
 * initialization; a missing key throws MissingResourceException.
 */
package com.lanronia.plan.core.core.sqlserver;

import java.util.ResourceBundle;

public final class SQLServerResourceBundle {

	private static final String RESOURCE_BASE_NAME =
		SQLServerResourceBundle.class.getPackage().getName()
		+ ".SQLServerResources";
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(
				RESOURCE_BASE_NAME);
	
	private SQLServerResourceBundle() {
	}
	
	
	
	public static String getString(String key) {
		return BUNDLE.getString(key);
	}
}
