/*
 * Lists the supported products, each with a display name. A static block collects those names in
 * declaration order into one cached array.
 */
package de.torrono.backup;

public enum ProductType {

    BLINE("Acme Business-Line"),
    FIBU("Acme Finanzbuchhaltung"),
    ZEIT("Acme Zeiterfassung");

    private static final String[] displayNames;

    static {
        // Runs after every constant has been constructed, so each displayName is already set when
        // the array is filled.
        displayNames = fetchDisplayNames();
    }

    private static String[] fetchDisplayNames() {
        ProductType[] types = ProductType.values();
        String[] strings = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            strings[i] = types[i].getDisplayName();
        }
        return strings;
    }

    ProductType(String displayName) {
        this.displayName = displayName;
    }

    private final String displayName;

    /**
     * Returns the cached array itself, so a caller that modifies it changes what every later
     * caller sees.
     */
    public static String[] getDisplayNames() {
        return displayNames;
    }

    public String getDisplayName() {
        return displayName;
    }
}
