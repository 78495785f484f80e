/*
 * Maps the general section of the configuration: named properties fill these fields, and every
 * other property becomes a message through Messages, so error texts such as InternalError sit
 * beside the flags. Setters let tests change the flags in place on the loaded instance.
 */
package com.cyvevex.dp4mobile.common.models.config;

import com.cyvevex.dp4mobile.common.models.config.clientscore.ClientScoreSettings;
import com.cyvevex.dp4mobile.common.models.config.messages.Messages;

import lombok.Getter;
import lombok.Setter;

/**
 * The app's general texts, its password and reporting flags and the client score settings.
 */
@Getter
@Setter
public class GeneralSettings extends Messages
{
    private boolean numericPasswordRequired;
    private boolean alphanumericPasswordRequired;
    private boolean numericNewPasswordRequired;
    private boolean alphanumericNewPasswordRequired;
    /** One password for every stored account. */
    private boolean sharedPassword;
    private boolean counterReportEnabled;
    private boolean allCountersReported;
    private boolean fingerprintRequired;
    private boolean passwordConfirmationRequired;
    private boolean featureEnabled;
    private int passwordMode;
    private ClientScoreSettings clientScoreSettings;
}
