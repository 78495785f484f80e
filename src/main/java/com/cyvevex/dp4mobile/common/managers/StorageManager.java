/*
 * Owns the account store and the file it came from. load reads the store, or starts an empty one,
 * and installs it as the shared instance; callers then change the store in place through
 * getAccountStore, and save writes the whole store back to the same file. getFadConfiguration
 * parses the current account's static vector again on every call.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.models.accounts.Account;
import com.cyvevex.dp4mobile.common.models.accounts.AccountStore;
import com.cyvevex.dp4mobile.common.utils.FadConfiguration;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The account store, kept as JSON in one file.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class StorageManager
{
    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Getter
    private static StorageManager instance;

    private final File file;
    @Getter
    private final AccountStore accountStore;

    /**
     * Reads the store from the file, or starts an empty one when there is no file, and makes it the
     * instance.
     */
    public static void load(File file) throws IOException {
        // If the file exists but can't be read, the exception leaves the previous instance in
        // place.
        instance = new StorageManager(file, file.exists() ? MAPPER.readValue(file, AccountStore.class)
                : new AccountStore());
    }

    @SneakyThrows
    public void save() {
        // An IOException escapes undeclared through SneakyThrows.
        MAPPER.writeValue(file, accountStore);
    }

    /**
     * The FAD of the current account's static vector; null without a current account.
     */
    @SneakyThrows
    public static FadConfiguration getFadConfiguration() {
        Account account = SessionManager.getInstance().getCurrentAccount();
        // A FAD the engine rejects escapes the same way, as an undeclared FadParseException.
        return account != null ? new FadConfiguration(new String(account.getStaticVector(), StandardCharsets.UTF_8))
                : null;
    }
}
