/*
 * Checked exception with an optional message and no cause.
 */
package com.garvarex.lifecalendar.errors;

public class AppException extends Exception {
    public AppException() {

    }

    public AppException(String message) {
        super(message);
    }
}
