/*
 * Pairs an error code with its text. Either one may be null, as the tests show when messages are
 * missing.
 */
package com.cyvevex.dp4mobile.common.models.errors;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * An error's code, such as PasswordWrong, and the configured text to show.
 */
@Getter
@AllArgsConstructor
public class ErrorMessage
{
    private final String errorCode;
    private final String message;
}
