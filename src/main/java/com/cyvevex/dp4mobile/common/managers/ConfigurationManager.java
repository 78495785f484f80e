/*
 * Holds the configuration as one static instance that each load replaces whole, so a later load
 * discards every earlier section and any change made to it.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.models.config.ChangePasswordScreen;
import com.cyvevex.dp4mobile.common.models.config.GeneralSettings;
import com.cyvevex.dp4mobile.common.models.config.MainMenu;
import com.cyvevex.dp4mobile.common.models.config.otp.OtpScreen;
import com.fasterxml.jackson.databind.ObjectMapper;

import lombok.Getter;

import java.io.IOException;
import java.io.InputStream;

/**
 * The app's configuration, read from JSON; getInstance() is null until the app calls load.
 */
@Getter
public class ConfigurationManager
{
    @Getter
    private static ConfigurationManager instance;

    private GeneralSettings generalSettings;
    private OtpScreen otpScreen;
    private MainMenu mainMenu;
    private ChangePasswordScreen changePasswordScreen;

    public static void load(InputStream json) throws IOException {
        // A fresh ObjectMapper fills the four sections by name. If the read fails, the earlier
        // instance stays, because the assignment happens only after the read succeeds.
        instance = new ObjectMapper().readValue(json, ConfigurationManager.class);
    }
}
