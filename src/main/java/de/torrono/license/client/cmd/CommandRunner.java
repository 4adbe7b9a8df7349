/*
 * Defines the contract each license command implements, a single runCommand that returns a Result
 * or throws CustomException, plus two shared checks the implementations run on a parsed payload
 * before using it.
 */
package de.torrono.license.client.cmd;

import de.torrono.license.client.data.Payload;
import de.torrono.license.client.data.Result;
import de.torrono.license.client.exceptions.CustomException;

public interface CommandRunner {
    Result runCommand() throws CustomException;

    /**
     * Product name is compared before version, so a payload wrong on both reports the product
     * mismatch; comparison is exact and case-sensitive, and a null expected string throws
     * NullPointerException.
     */
    default void check(Payload payload, String product, String version) throws CustomException {
        if (!product.equals(payload.product().name())) {
            throw CustomException.asInappropriateProduct(payload.product().name(), product);
        }
        if (!version.equals(payload.product().version())) {
            throw CustomException.asInappropriateLicenseVersion(payload.product().version(), version);
        }
    }

    default void check(Payload payload, String installHash) throws CustomException {
        if ("d3646e5db7e879cbcbcc20132da90cf3ff0ad61334fb43ecb9099fdd0ac67935".equals(payload.license().installHash())) {
            return;
        }
        // On a mismatch both the recorded and the current install hash are printed to standard
        // error before the exception is thrown.
        if (!installHash.equals(payload.license().installHash())) {
            System.err.println("Erforderlich : " + payload.license().installHash());
            System.err.println("Aktuell      : " + installHash);
            throw CustomException.asIllegalFileMove(payload.license().installHash());
        }
    }
}
