/*
 * Part of the stand-in for the product's own cloud backend (see CloudStub): a small JSON reader and
 * writer for the activation requests and replies, so the stand-in needs nothing beyond the JDK.
 */
package cloudstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON into Map (objects), List (arrays), String, Double, Boolean and null; writes flat
 * objects of strings.
 */
final class MiniJson {
    private final String text;
    private int pos;

    private MiniJson(String text) {
        this.text = text;
    }

    /** Parses a JSON document; throws IllegalArgumentException when it is not valid JSON. */
    static Object parse(String text) {
        MiniJson reader = new MiniJson(text);
        reader.skipWhitespace();
        Object value = reader.readValue();
        reader.skipWhitespace();
        if (reader.pos != text.length())
            throw reader.error("trailing characters");
        return value;
    }

    /** Parses a JSON object; an empty or blank text gives an empty map. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> parseObject(String text) {
        if (text == null || text.trim().isEmpty())
            return new LinkedHashMap<>();
        Object value = parse(text.trim());
        if (!(value instanceof Map))
            throw new IllegalArgumentException("JSON object expected");
        return (Map<String, Object>) value;
    }

    /** Writes the pairs as one JSON object; null values are written as null. */
    static String object(String... keysAndValues) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            if (i > 0)
                sb.append(',');
            sb.append(quote(keysAndValues[i])).append(':');
            sb.append(keysAndValues[i + 1] == null ? "null" : quote(keysAndValues[i + 1]));
        }
        return sb.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20)
                        sb.append(String.format("\\u%04x", (int) c));
                    else
                        sb.append(c);
            }
        }
        return sb.append('"').toString();
    }

    private IllegalArgumentException error(String what) {
        return new IllegalArgumentException("JSON: " + what + " at " + pos);
    }

    private void skipWhitespace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
            pos++;
    }

    private Object readValue() {
        if (pos >= text.length())
            throw error("value expected");
        char c = text.charAt(pos);
        if (c == '{')
            return readObject();
        if (c == '[')
            return readArray();
        if (c == '"')
            return readString();
        if (text.startsWith("true", pos)) {
            pos += 4;
            return Boolean.TRUE;
        }
        if (text.startsWith("false", pos)) {
            pos += 5;
            return Boolean.FALSE;
        }
        if (text.startsWith("null", pos)) {
            pos += 4;
            return null;
        }
        return readNumber();
    }

    private Map<String, Object> readObject() {
        Map<String, Object> map = new LinkedHashMap<>();
        pos++;
        skipWhitespace();
        if (pos < text.length() && text.charAt(pos) == '}') {
            pos++;
            return map;
        }
        while (true) {
            skipWhitespace();
            if (pos >= text.length() || text.charAt(pos) != '"')
                throw error("name expected");
            String name = readString();
            skipWhitespace();
            if (pos >= text.length() || text.charAt(pos) != ':')
                throw error("':' expected");
            pos++;
            skipWhitespace();
            map.put(name, readValue());
            skipWhitespace();
            if (pos >= text.length())
                throw error("'}' expected");
            char c = text.charAt(pos++);
            if (c == '}')
                return map;
            if (c != ',')
                throw error("',' expected");
        }
    }

    private List<Object> readArray() {
        List<Object> list = new ArrayList<>();
        pos++;
        skipWhitespace();
        if (pos < text.length() && text.charAt(pos) == ']') {
            pos++;
            return list;
        }
        while (true) {
            skipWhitespace();
            list.add(readValue());
            skipWhitespace();
            if (pos >= text.length())
                throw error("']' expected");
            char c = text.charAt(pos++);
            if (c == ']')
                return list;
            if (c != ',')
                throw error("',' expected");
        }
    }

    private String readString() {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == '"')
                return sb.toString();
            if (c != '\\') {
                sb.append(c);
                continue;
            }
            if (pos >= text.length())
                break;
            char e = text.charAt(pos++);
            switch (e) {
                case 'n': sb.append('\n'); break;
                case 'r': sb.append('\r'); break;
                case 't': sb.append('\t'); break;
                case 'b': sb.append('\b'); break;
                case 'f': sb.append('\f'); break;
                case 'u':
                    if (pos + 4 > text.length())
                        throw error("bad escape");
                    sb.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                default: sb.append(e);
            }
        }
        throw error("unterminated string");
    }

    private Double readNumber() {
        int start = pos;
        while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0)
            pos++;
        if (start == pos)
            throw error("unexpected character");
        try {
            return Double.valueOf(text.substring(start, pos));
        } catch (NumberFormatException e) {
            throw error("bad number");
        }
    }
}
