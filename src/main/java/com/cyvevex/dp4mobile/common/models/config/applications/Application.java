/*
 * Configures one menu item: the token application it runs, whether its counter is reported, and
 * the screen whose template shows the result.
 */
package com.cyvevex.dp4mobile.common.models.config.applications;

import lombok.Getter;

/**
 * A main menu item that runs one token application and shows its result screen.
 */
@Getter
public class Application
{
    /** The token application, from 1. */
    private int applicationIndex;
    /** Whether the application's event counter is reported in the device info. */
    private boolean counterEnabled;
    private ResultScreen resultScreen;
}
