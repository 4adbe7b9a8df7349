/*
 * Holds one static Data instance, starting as a new Data, that callers read and replace.
 */
package de.torrono.backup.app;

import de.torrono.backup.data.Data;

public class Provider {

    private Provider() {
    }

    public static Data getData() {
        return data;
    }

    public static void setData(Data data) {
        Provider.data = data;
    }

    private static Data data = new Data();

}
