/*
 * Carries one request for the license client: which of four command types to run and the arguments
 * it needs. validate checks that the fields the chosen type uses are present and, for some types,
 * that others are absent. equals and hashCode are overridden so the two char arrays compare by
 * content.
 */
package de.torrono.license.client.data;

import java.util.Arrays;
import java.util.Objects;

public record Command(CommandType commandType, String productAbbreviation, String productVersion, String product, String licenseVersion, Integer serialNumber, String productUsername, char[] productPassword, Integer progNr, char[] password) {
    public enum CommandType {
        READ_LICENSE,
        REFRESH_LICENSE,
        DOWNLOAD_LICENSE,
        TMP_DOWNLOAD_LICENSE,
    }

    /**
     * Returns false for a null type. READ_LICENSE needs the three product strings and
     * licenseVersion, with serialNumber, productUsername, productPassword, progNr and password all
     * null. The download types need every field except serialNumber, which they leave unchecked.
     * REFRESH_LICENSE needs the product strings, licenseVersion, productUsername and
     * productPassword, while serialNumber, progNr and password must be null.
     */
    public boolean validate(){
        if(Objects.isNull(commandType)){return false;}

        return switch (commandType) {
            case READ_LICENSE -> notBlank(this.productAbbreviation)
                    && notBlank(this.productVersion)
                    && notBlank(this.product)
                    && Objects.isNull(this.serialNumber)
                    && notBlank(this.licenseVersion)
                    && Objects.isNull(this.productUsername)
                    && Objects.isNull(this.productPassword)
                    && Objects.isNull(this.progNr)
                    && Objects.isNull(this.password);

            case DOWNLOAD_LICENSE, TMP_DOWNLOAD_LICENSE -> notBlank(this.productAbbreviation)
                    && notBlank(this.productVersion)
                    && notBlank(this.product)
                    && notBlank(this.licenseVersion)
                    && notBlank(this.productUsername)
                    && notBlank(this.productPassword)
                    && Objects.nonNull(this.progNr)
                    && notBlank(this.password);

            case REFRESH_LICENSE -> notBlank(this.productAbbreviation)
                    && notBlank(this.productVersion)
                    && notBlank(this.product)
                    && Objects.isNull(this.serialNumber)
                    && notBlank(this.licenseVersion)
                    && notBlank(this.productUsername)
                    && notBlank(this.productPassword)
                    && Objects.isNull(this.progNr)
                    && Objects.isNull(this.password);
        };
    }

    private boolean notBlank(String s){
        return Objects.nonNull(s) && !s.isBlank();
    }

    /**
     * A char array counts as present when it is non-null and non-empty; unlike the String
     * overload, an array of only spaces passes.
     */
    private boolean notBlank(char[] s){
        return Objects.nonNull(s) && s.length > 0;
    }

    /**
     * productAbbreviation and productVersion are left out of equals, so commands differing only in
     * those compare equal; hashCode uses the same fields so equal commands hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || this.getClass() != o.getClass()) return false;
        Command command = (Command) o;
        return this.commandType == command.commandType && Objects.equals(this.product, command.product) && Objects.equals(this.serialNumber, command.serialNumber) && Objects.equals(this.licenseVersion, command.licenseVersion) && Objects.equals(this.productUsername, command.productUsername) && Arrays.equals(this.productPassword, command.productPassword) && Objects.equals(this.progNr, command.progNr) && Arrays.equals(this.password, command.password);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(this.commandType, this.product, this.serialNumber, this.licenseVersion, this.productUsername, this.progNr);
        result = 31 * result + Arrays.hashCode(this.productPassword);
        result = 31 * result + Arrays.hashCode(this.password);
        return result;
    }
}
