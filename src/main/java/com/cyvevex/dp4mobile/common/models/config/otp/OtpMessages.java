/*
 * Adds the token application number to an entry's texts; every other property still becomes a
 * message.
 */
package com.cyvevex.dp4mobile.common.models.config.otp;

import com.cyvevex.dp4mobile.common.models.config.messages.Messages;

import lombok.Getter;

/**
 * The texts of an OTP screen entry, with the token application it generates for.
 */
@Getter
public class OtpMessages extends Messages
{
    private int applicationIndex;
}
