/*
 * Collects texts in a map that Jackson fills through the any-setter; when a key repeats, the last
 * text read replaces the earlier one.
 */
package com.cyvevex.dp4mobile.common.models.config.messages;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;

/**
 * A screen's configured texts by key. Every configuration property that no field of a subclass
 * takes is a message; getMessage gives null for an unknown key.
 */
public class Messages
{
    private final Map<String, Message> messages = new HashMap<>();

    public Message getMessage(String key) {
        return messages.get(key);
    }

    @JsonAnySetter
    public void setMessage(String key, String text) {
        messages.put(key, new Message(text));
    }
}
