package at.favre.lib.armadillo;

import android.support.annotation.NonNull;

/**
 * Interface to add an additional obfuscation layer after the value is encrypted and before it is encoded.
 */
public interface DataObfuscator {

    /**
     * Obfuscate the raw data
     *
     * @param data data to obfuscate
     */
    void obfuscate(@NonNull byte[] data);

    /**
     * Reverse the obfuscation
     *
     * @param data data to deobfuscate
     */
    void deobfuscate(@NonNull byte[] data);

    /**
     * Clears unnecessary key material
     */
    void clearKey();

    interface Factory {

        DataObfuscator create(byte[] key);

    }
}
