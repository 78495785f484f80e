/*
 * Carries an ErrorMessage inside a checked exception so that a failure keeps both its code and its
 * display text. Every constructor ends in the one taking an ErrorMessage and a cause, so the cause
 * is optional.
 */
package com.cyvevex.dp4mobile.common.exceptions;

import com.cyvevex.dp4mobile.common.models.errors.ErrorMessage;

import lombok.Getter;

/**
 * A failed operation, carrying the error code and the text to show; getMessage() is the text.
 */
@Getter
public class ControllerException extends Exception
{
    private final ErrorMessage errorMessage;

    public ControllerException(String errorCode, String message) {
        this(new ErrorMessage(errorCode, message));
    }

    public ControllerException(ErrorMessage errorMessage) {
        this(errorMessage, null);
    }

    public ControllerException(ErrorMessage errorMessage, Throwable cause) {
        super(errorMessage.getMessage(), cause);
        this.errorMessage = errorMessage;
    }

    public ControllerException(String message, Throwable cause) {
        // Leaves the error code null and keeps only the text and the cause.
        this(null, message, cause);
    }

    public ControllerException(String errorCode, String message, Throwable cause) {
        this(new ErrorMessage(errorCode, message), cause);
    }
}
