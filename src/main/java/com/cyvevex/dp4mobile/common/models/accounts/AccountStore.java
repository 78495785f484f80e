/*
 * Keeps the accounts in a list that callers change in place, plus a store-wide time shift
 * alongside each account's own.
 */
package com.cyvevex.dp4mobile.common.models.accounts;

import com.cyvevex.dp4mobile.common.managers.SessionManager;

import lombok.Getter;
import lombok.Setter;

import java.util.ArrayList;
import java.util.List;

/**
 * Every stored account, and the time shift of the store.
 */
@Getter
@Setter
public class AccountStore
{
    private List<Account> accounts = new ArrayList<>();
    /** Server time minus this machine's, in seconds. */
    private long timeShift;

    /**
     * The current account's time shift when currentAccountOnly is true, else the store's.
     */
    public long getTimeShift(boolean currentAccountOnly) {
        // With true, a current account must exist or the call throws NullPointerException.
        return currentAccountOnly ? SessionManager.getInstance().getCurrentAccount().getTimeShift() : timeShift;
    }
}
