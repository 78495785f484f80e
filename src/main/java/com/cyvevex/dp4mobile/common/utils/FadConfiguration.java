/*
 * Parses a FAD text through the token engine once, at construction, and answers every later
 * question from the parsed properties, so an instance exists only for a FAD the engine accepted.
 */
package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.dp4mobile.common.exceptions.FadParseException;

import engine.token.core.api.TokenEngine;
import engine.token.core.api.results.TokenProperties;

import java.nio.charset.StandardCharsets;

/**
 * A token's FAD (the text of its static vector), as the token engine reads it.
 */
public class FadConfiguration
{
    private final TokenProperties properties;

    public FadConfiguration(String fad) throws FadParseException {
        properties = TokenEngine.getTokenProperties(fad.getBytes(StandardCharsets.UTF_8), null);
        // Any nonzero return code rejects the text, and that code travels in the exception.
        if (properties.getReturnCode() != 0) {
            throw new FadParseException(properties.getReturnCode());
        }
    }

    public boolean isPasswordRequired() {
        return properties.isPasswordRequired();
    }

    public int getPasswordMinLength() {
        return properties.getPasswordMinLength();
    }

    public int getMaxPasswordTries() {
        return properties.getMaxPasswordTries();
    }

    public byte getDeviceType() {
        return properties.getDeviceType();
    }

    public String getSerialNumber() {
        return properties.getSerialNumber();
    }

    public int getSequenceNumber() {
        return properties.getSequenceNumber();
    }

    /**
     * Application n, counted from 1; null outside 1..8.
     */
    public TokenProperties.ApplicationInfo getApplicationInfo(int applicationIndex) {
        TokenProperties.ApplicationInfo[] applications = properties.getApplications();
        // The bounds come from the parsed application array. For example, index 3 reads element 2,
        // while 0, a negative index or an index past the array's end gives null instead of
        // throwing.
        return applicationIndex >= 1 && applicationIndex <= applications.length
                ? applications[applicationIndex - 1] : null;
    }
}
