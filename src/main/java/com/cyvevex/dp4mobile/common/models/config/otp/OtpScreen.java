/*
 * Lists the OTP screen's entries in the order of the configuration.
 */
package com.cyvevex.dp4mobile.common.models.config.otp;

import lombok.Getter;

import java.util.List;

/**
 * The OTP screen; its first entry gives the messages and the application.
 */
@Getter
public class OtpScreen
{
    private List<OtpEntry> entries;
}
