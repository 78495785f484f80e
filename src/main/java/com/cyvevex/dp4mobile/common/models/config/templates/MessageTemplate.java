package com.cyvevex.dp4mobile.common.models.config.templates;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.Getter;
import lombok.Setter;

/**
 * A configured text with placeholders, and the copy of it being filled.
 */
@Getter
@Setter
public class MessageTemplate
{
    /** The text as configured. */
    private String content;
    /** The text being filled; TemplateResolver starts it afresh from the content. */
    @JsonIgnore
    private String text;
}
