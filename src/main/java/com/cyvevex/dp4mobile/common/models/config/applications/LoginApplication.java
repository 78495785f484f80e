/*
 * Names the two token applications that a login item combines; if either one is event based, the
 * item has counters.
 */
package com.cyvevex.dp4mobile.common.models.config.applications;

import lombok.Getter;

/**
 * A main menu item that logs in with an actual application wrapped by another one; indexes from 1.
 */
@Getter
public class LoginApplication
{
    private int actualApplicationIndex;
    private int wrapperApplicationIndex;
}
