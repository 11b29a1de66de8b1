/*
 * A tree of string properties and named groups of integer-keyed child Messages, both kept in
 * insertion order by LinkedHashMap. The constructors copy only the top-level entries of the given
 * maps. Child maps and child Messages are shared, so a copy is shallow.
 */
package org.quavilia.taxi42.common;

import java.util.LinkedHashMap;
import java.util.Map;

public class Message {

    private final Map<String, String> properties = new LinkedHashMap<>();
    private final Map<String, Map<Integer, Message>> messages = new LinkedHashMap<>();

    public Message() {
    }

    public Message(Map<String, String> properties, Map<String, Map<Integer, Message>> messages) {
        if (properties != null || messages != null) {
            if (properties != null) {
                this.properties.putAll(properties);
            }
            if (messages != null) {
                this.messages.putAll(messages);
            }
        }
    }

    public Message(Message message) {
        this(message.properties, message.messages);
    }

    public String getProperty(String name) {
        return properties.get(name);
    }

    public Map<Integer, Message> getMessages(String name) {
        return messages.get(name);
    }

    public void setProperty(String name, String value) {
        // Names are trimmed when stored, so " a " is stored as "a", while getProperty does not
        // trim its argument. A null value is ignored and does not remove an existing entry.
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Property name cannot be null or empty string");
        }
        if (value != null) {
            properties.put(name.trim(), value);
        }
    }

    public void setMessages(String name, Map<Integer, Message> value) {
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Property name cannot be null or empty string");
        }
        // A null or empty map leaves any earlier group under that name in place. Unlike
        // setProperty, this method stores the name untrimmed.
        if (value == null || value.isEmpty()) {
            return;
        }
        messages.put(name, value);
    }

    /**
     * Returns a new map, so edits to it do not reach this message.
     */
    public Map<String, String> getProperties() {
        return new LinkedHashMap<>(properties);
    }

    /**
     * The outer map is new, but the inner maps are the stored ones, so changes made through them
     * alter this message.
     */
    public Map<String, Map<Integer, Message>> getMessages() {
        Map<String, Map<Integer, Message>> map = new LinkedHashMap<>();
        for (Map.Entry<String, Map<Integer, Message>> entry : messages.entrySet()) {
            map.put(entry.getKey(), entry.getValue());
        }
        return map;
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }
}
