package at.favre.lib.armadillo;

import android.support.annotation.Nullable;

/**
 * A protocol implementation may use different stretching functions for different purposes, and the
 * password passed in may be null.
 */
public interface KeyStretchingFunction {

    /**
     * Implementation of a key derivation / stretching function. A protocol implementation may
     * choose which one to use for which purpose
     *
     * @param salt       salt for the derivation
     * @param password   the password to stretch, may be null
     * @param keySizeBit the size of the key in bit
     * @return the derived key
     */
    byte[] stretch(byte[] salt, @Nullable char[] password, int keySizeBit);
}
