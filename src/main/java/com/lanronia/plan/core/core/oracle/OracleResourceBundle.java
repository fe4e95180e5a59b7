/*
 * Reads strings from the OracleResources bundle in this class's package, loaded once at class
 * initialization; a missing key throws MissingResourceException.
 */
package com.lanronia.plan.core.core.oracle;

import java.util.ResourceBundle;

public final class OracleResourceBundle {

	private static final String RESOURCE_BASE_NAME =
		OracleResourceBundle.class.getPackage().getName()
		+ ".OracleResources";
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(
				RESOURCE_BASE_NAME);
	
	private OracleResourceBundle() {
	}
	
	
	
	public static String getString(String key) {
		return BUNDLE.getString(key);
	}
}
