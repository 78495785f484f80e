/*
 * Static, so one password is shared by every account and every caller until it is set again, or
 * set to null.
 */
package com.cyvevex.dp4mobile.common.managers;

import lombok.Getter;
import lombok.Setter;

/**
 * The last accepted password, kept in memory for the session.
 */
public final class PasswordCache
{
    @Getter
    @Setter
    private static String password;
}
