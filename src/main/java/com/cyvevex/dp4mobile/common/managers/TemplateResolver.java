/*
 * Resets a template's working text to its configured content, so placeholders filled during an
 * earlier use don't carry over into the next one.
 */
package com.cyvevex.dp4mobile.common.managers;

import com.cyvevex.dp4mobile.common.models.config.templates.MessageTemplate;

/**
 * Readies configured templates for filling.
 */
public final class TemplateResolver
{

    /**
     * Starts the filled text afresh from the configured text.
     */
    public static void resolve(MessageTemplate template) {
        template.setText(template.getContent());
    }
}
