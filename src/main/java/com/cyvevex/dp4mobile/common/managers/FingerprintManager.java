/*
 * Makes a device fingerprint by hashing three system properties with SHA-256, and an account
 * fingerprint by appending the account identifier to it. Both are recomputed on every call, so a
 * changed user or platform changes them.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.models.accounts.Account;

import lombok.Getter;
import lombok.SneakyThrows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * Fingerprints that bind the token engine's calls to this device and account.
 */
public class FingerprintManager
{
    @Getter
    private static final FingerprintManager instance = new FingerprintManager();

    /**
     * A SHA-256 hash of this machine's os.name, os.arch and user.name, in hex.
     */
    @SneakyThrows
    public String getDeviceFingerprint() {
        String device = System.getProperty("os.name") + "|" + System.getProperty("os.arch") + "|"
                + System.getProperty("user.name");
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest(device.getBytes(StandardCharsets.UTF_8)));
    }

    public String getAccountFingerprint(Account account) {
        // Example: the identifier "example" gives the 64 hex digits, a bar, then "example"; a null
        // identifier appends the word null.
        return getDeviceFingerprint() + "|" + account.getIdentifier();
    }
}
