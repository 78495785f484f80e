/*
 * Carries only the change-password screen's texts, which are looked up by key.
 */
package com.cyvevex.dp4mobile.common.models.config;

import com.cyvevex.dp4mobile.common.models.config.messages.Messages;

import lombok.Getter;

/**
 * The change-password screen.
 */
@Getter
public class ChangePasswordScreen
{
    private Messages messages;
}
