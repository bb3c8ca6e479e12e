package at.favre.lib.armadillo;

import android.support.annotation.NonNull;

/**
 * Defines what will happen, if an error occurs during preference interactions
 */
public interface RecoveryPolicy {

    /**
     * The preference content could not be en- or decrypted. This may happen if value is corrupted
     * using factory reset or user changes password and some values could not be re-encrypted.
     *
     * @param reason             the reason the encryption could not be performed
     * @param key                the key denoting the preference
     * @param cypherText         the encrypted, broken decoded string
     * @param failedOnEncryption failed on initial encryption -> not able to encrypt provided value
     * @param preferences        reference to the encapsulating preferences to interact with
     */
    void handleBrokenContent(EncryptionProtocolException reason, String key, @NonNull String cypherText, boolean failedOnEncryption, ArmadilloSharedPreferences preferences) throws SecureSharedPreferenceCryptoException;
}
