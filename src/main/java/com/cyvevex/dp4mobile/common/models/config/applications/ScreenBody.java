/*
 * Holds the template that a result screen fills with the application's values before it is shown.
 */
package com.cyvevex.dp4mobile.common.models.config.applications;

import com.cyvevex.dp4mobile.common.models.config.templates.MessageTemplate;

import lombok.Getter;

/**
 * The body of a result screen: the template its text is filled from.
 */
@Getter
public class ScreenBody
{
    private MessageTemplate template;
}
