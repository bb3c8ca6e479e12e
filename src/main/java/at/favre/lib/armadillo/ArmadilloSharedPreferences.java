package at.favre.lib.armadillo;

import android.content.SharedPreferences;
import android.support.annotation.Nullable;

/**
 * Interface which exposes some functionality to secure the {@link SharedPreferences}
 */
public interface ArmadilloSharedPreferences extends SharedPreferences {

    /**
     * Changes the password of the {@link SharedPreferences}. This will ensure, that all the data
     * is re-encrypted. If any error occurs during re-encryption, user is notified via
     * {@link RecoveryPolicy#handleBrokenContent(EncryptionProtocolException, String, String, boolean, ArmadilloSharedPreferences)}
     *
     * @param newPassword new password for changed encryption
     * @param function    the key stretching function, if null method is same like #changePassword(char[])
     *                    This can be useful if you derive something from another password-based encryption-key
     */
    void changePassword(@Nullable char[] newPassword, @Nullable KeyStretchingFunction function);

    /**
     * Changes the password of the {@link SharedPreferences}. This will ensure, that all the data
     * is re-encrypted. If any error occurs during re-encryption, user is notified via
     * {@link RecoveryPolicy#handleBrokenContent(EncryptionProtocolException, String, String, boolean, ArmadilloSharedPreferences)}
     *
     * @param newPassword new password for changed encryption
     */
    void changePassword(@Nullable char[] newPassword);

    /**
     * Checks whether the password is valid. Useful to do a mock check or a check before
     * accessing the shared preference
     *
     * @return true if password is valid, false if not
     */
    boolean isValidPassword();

    /**
     * Closes the preferences immediately. If called, all access to the delegate preferences will result in a
     * {@link NullPointerException}. May be useful if preferences should be cleared from memory.
     */
    void close();
}
