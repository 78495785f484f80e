/*
 * Holds one OTP screen entry's texts and its application number.
 */
package com.cyvevex.dp4mobile.common.models.config.otp;

import lombok.Getter;

/**
 * One entry of the OTP screen.
 */
@Getter
public class OtpEntry
{
    private OtpMessages messages;
}
