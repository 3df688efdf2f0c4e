package unnamed;

import android.util.Patterns;

/**
 * Checks what users type into the account screens before anything is sent.
 */
public class InputValidator {
    public static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Same as isValidEmail; null and blank are invalid.
     */
    public static boolean isValid(String email) {
        return isValidEmail(email);
    }

    public static boolean isValidEmail(String email) {
        return StringUtils.isNotBlank(email) && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches();
    }

    public static boolean isValidPassword(String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }
}
