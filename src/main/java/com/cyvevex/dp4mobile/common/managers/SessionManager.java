/*
 * Keeps the session state in one shared instance, while the time shift lives in the account store,
 * so it is written out together with the store's accounts.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.models.accounts.Account;

import lombok.Getter;
import lombok.Setter;

/**
 * The session: the current account, the signature type and the time shift, which the store keeps.
 */
@Getter
@Setter
public class SessionManager
{
    @Getter
    private static final SessionManager instance = new SessionManager();

    private Account currentAccount;
    private int signatureType;

    public long getTimeShift() {
        return StorageManager.getInstance().getAccountStore().getTimeShift();
    }

    /**
     * Sets the store's time shift and the current account's.
     */
    public void setTimeShift(long timeShift) {
        StorageManager.getInstance().getAccountStore().setTimeShift(timeShift);
        // Needs a current account. The change stays in memory until StorageManager.save writes the
        // file.
        currentAccount.setTimeShift(timeShift);
    }
}
