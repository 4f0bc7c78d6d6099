/*
 * Offers static checks only; nothing here keeps state.
 */
package vn.garritia.sdk.utils;

import android.util.Patterns;

/**
 * Shared field checks for the form validators (the subclasses of BaseValidateUtils).
 */
public class ValidateUtils {
    /**
     * True when the text is an e-mail address in the usual local@domain.tld form; null is not.
     */
    public static boolean isValidEmail(String email) {
        // matches() needs the whole string to fit, so an address with a leading space is rejected.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
