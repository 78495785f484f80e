/*
 * Fills placeholders by plain text replacement and compares texts where either one may be null.
 */
package com.cyvevex.dp4mobile.common.utils;

import com.cyvevex.dp4mobile.common.models.config.templates.MessageTemplate;

import java.util.Objects;

/**
 * Placeholder filling and null-safe comparison of texts.
 */
public final class StringUtils
{

    /**
     * Replaces every occurrence of the placeholder; a null value counts as "".
     */
    public static String replace(String text, String placeholder, String value) {
        // Replaces literal text, not a pattern: replace("Hi %_N_%", "%_N_%", null) gives "Hi ". A
        // null text throws NullPointerException.
        return text.replace(placeholder, value != null ? value : "");
    }

    public static boolean isEqual(String first, String second) {
        return Objects.equals(first, second);
    }

    /**
     * Replaces the placeholder in the template's text being filled.
     */
    public static void replaceInTemplate(MessageTemplate template, String placeholder, String value) {
        // Works on text, not content, so TemplateResolver.resolve must run first; until then text
        // may be null and the replace throws.
        template.setText(replace(template.getText(), placeholder, value));
    }
}
