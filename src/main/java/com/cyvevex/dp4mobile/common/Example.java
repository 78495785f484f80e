/*
 * Sets up what the authentication calls read, in the order they need it: the configuration first,
 * then the account store, then a current account in the session, and only then the OTP and device
 * info calls that use all three. The account is added to the store's own list, so it exists only
 * in the in-memory store until something saves the store to the file.
 */
package com.cyvevex.dp4mobile.common;

import com.cyvevex.dp4mobile.common.managers.AuthManager;
import com.cyvevex.dp4mobile.common.managers.ConfigurationManager;
import com.cyvevex.dp4mobile.common.managers.SessionManager;
import com.cyvevex.dp4mobile.common.managers.StorageManager;
import com.cyvevex.dp4mobile.common.models.accounts.Account;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Plays the app's part: loads the bundled configuration and a store file (the first argument, else
 * target/example-store.json), adds an account made from a FAD text when the store has none, makes
 * it current, and prints an OTP and the device info.
 */
public final class Example
{
    private static final String FAD = "SN=1234567890;SEQ=2;PWD=1;MIN=6;TRIES=3;DT=5;"
            + "KEY=00112233445566778899AABBCCDDEEFF;APP1=E;APP2=T;APP3=E,4,4";

    public static void main(String[] args) throws IOException {
        ConfigurationManager.load(Example.class.getResourceAsStream("/configuration.json"));
        StorageManager.load(new File(args.length > 0 ? args[0] : "target/example-store.json"));
        List<Account> accounts = StorageManager.getInstance().getAccountStore().getAccounts();
        // A store file that already holds accounts keeps them, and its first account is used as it
        // stands.
        if (accounts.isEmpty()) {
            Account account = new Account();
            account.setIdentifier("example");
            account.setStaticVector(FAD.getBytes(StandardCharsets.UTF_8));
            account.setDynamicVector("PWD=123456".getBytes(StandardCharsets.UTF_8));
            accounts.add(account);
        }
        SessionManager.getInstance().setCurrentAccount(accounts.get(0));

        System.out.println("OTP: " + AuthManager.generateOtp("123456", null));
        System.out.println("Device info: " + AuthManager.getDeviceInfo());
    }
}
