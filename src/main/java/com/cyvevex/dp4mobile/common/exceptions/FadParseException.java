/*
 * Reports a FAD that the token engine rejected, keeping the engine's nonzero return code in both
 * the message and errorCode.
 */
package com.cyvevex.dp4mobile.common.exceptions;

/**
 * A FAD text the token engine can't read; errorCode is the engine's code.
 */
public class FadParseException extends Exception
{
    public final int errorCode;

    public FadParseException(int errorCode) {
        super("FAD not readable, code " + errorCode);
        this.errorCode = errorCode;
    }
}
