/*
 * Boolean checks for form fields, using minimum lengths and regular-expression masks from
 * Constants. String.matches must match the whole string, not part of it, and a null argument
 * throws NullPointerException.
 */
package ru.ixdatix.tlum.utils;

public class VerificationInputData {


    public static boolean isPasswordValid(String password) {
        return password.length() >= Constants.MIN_LENGTH_PASSWORD;
    }

    public static boolean isPasswordValidMask(String password) {
        return true;
    }

    /**
     * compareTo returns 0 exactly when both strings hold the same characters, so this gives the
     * same result as equals.
     */
    public static boolean isPasswordCompare(String password_1, String password_2){
        return password_1.compareTo(password_2) == 0;
    }

    public static boolean isEmailValid(String email) {
        return email.length() >= Constants.MIN_LENGTH_EMAIL && email.matches(Constants.MASK_EMAIL);
    }

    public static boolean isPhoneValid(String phone) {
        return phone.length() >= Constants.MIN_LENGTH_PHONE && phone.matches(Constants.MASK_PHONE);
    }

    public static boolean isNameValid(String name) {
        return name.matches(Constants.MASK_NAME);
    }


}
