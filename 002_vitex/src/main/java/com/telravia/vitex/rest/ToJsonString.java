/*
 * Collects key/value pairs in insertion order and renders them as one flat JSON object whose first
 * key is "class". Values are added one by one or copied from a type's declared fields by
 * reflection, and toString escapes every key and string value.
 */
package com.telravia.vitex.rest;

import com.telravia.vitex.Strings;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the JSON text that the classes' toString() methods return.
 */
public final class ToJsonString {

    private final String className;
    /**
     * A LinkedHashMap keeps keys in the order they were first put, so the output follows call
     * order; a repeated key keeps its first position.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    /**
     * @param className the name of the class being described.
     */
    public ToJsonString(String className) {
        this.className = className;
    }

    /**
     * Adds a value; a later put of the same key replaces it.
     */
    public ToJsonString put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    /**
     * Adds the instance fields that {@code type} declares, read by reflection from {@code object}.
     */
    public ToJsonString putAllFields(Class<?> type, Object object) {
        // getDeclaredFields covers only this type, not its superclasses, so a class hierarchy adds
        // each level with its own call.
        for (Field field : type.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            try {
                field.setAccessible(true);
                put(field.getName(), field.get(object));
            } catch (IllegalAccessException | RuntimeException e) {
                // A field that cannot be read is shown as its exception's text instead of stopping
                // the output.
                put(field.getName(), e.toString());
            }
        }
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("{");
        appendString(sb, "class");
        sb.append(": ");
        appendString(sb, className);
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            sb.append(", ");
            appendString(sb, entry.getKey());
            sb.append(": ");
            appendValue(sb, entry.getValue());
        }
        return sb.append('}').toString();
    }

    private static void appendValue(StringBuilder sb, Object value) {
        // null, numbers and booleans are written bare, as JSON literals; everything else is
        // quoted.
        if (value == null || value instanceof Number || value instanceof Boolean) {
            sb.append(value);
        } else if (value instanceof ByteBuffer) {
            // toHex works on a duplicate, so the stored buffer's position is not moved.
            appendString(sb, Strings.toHex(((ByteBuffer) value).duplicate()));
        } else {
            appendString(sb, String.valueOf(value));
        }
    }

    private static void appendString(StringBuilder sb, String text) {
        sb.append('"');
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        sb.append('"');
    }
}
