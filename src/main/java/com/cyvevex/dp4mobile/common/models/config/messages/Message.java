/*
 * Wraps one configured text that never changes here; callers fill placeholders in copies of it.
 */
package com.cyvevex.dp4mobile.common.models.config.messages;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * One configured text, possibly holding placeholders such as %_MinLength_%.
 */
@Getter
@AllArgsConstructor
public class Message
{
    private final String text;
}
