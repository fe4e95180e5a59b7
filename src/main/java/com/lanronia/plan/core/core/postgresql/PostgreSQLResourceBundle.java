/*
 * Loads the PostgreSQL resource bundle for this package once at class load and looks up its
 * strings by key, for example the EXPLAIN prefix.
 */
package com.lanronia.plan.core.core.postgresql;

import java.util.ResourceBundle;

public final class PostgreSQLResourceBundle {

    private PostgreSQLResourceBundle() {
        // prevent construction of this class
    }

    private static final String RESOURCE_BASE_NAME = PostgreSQLResourceBundle.class.getPackage().getName() + ".PostgreSQLResources";

    /**
     * Loaded in the static initializer, so a missing bundle fails class initialization, not each
     * lookup.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(RESOURCE_BASE_NAME);

    public static String getString(String key) {
        return BUNDLE.getString(key);
    }

}
