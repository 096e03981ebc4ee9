/*
 * Part of the stand-in server (see StandIns): reads the app's SOAP requests and writes the replies.
 * Requests are one-line XML whose values may be unescaped, so they are read leniently by element
 * name; multipart/related requests carry binary parts linked from <xop:Include href="cid:ID"/>.
 * Replies follow the client's SAX reader: one line, no whitespace between tags, empty values left
 * out, dates in UTC.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Xml {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final Pattern CID = Pattern.compile("href=\"cid:([^\"]+)\"");
    private static final Pattern BODY = Pattern.compile("<(?:[\\w.-]+:)?Body[^>]*>\\s*<(?:[\\w.-]+:)?([\\w.-]+)");
    private static final Map<String, Pattern> ELEMENTS = new ConcurrentHashMap<>();

    private Xml() {
    }

    static String date(long millis) {
        return millis == 0 ? null : DATE.format(Instant.ofEpochMilli(millis));
    }

    /** The text of the first element with this local name in xml ("" when empty), or null. */
    static String find(String xml, String name) {
        if (xml == null) {
            return null;
        }
        Matcher m = element(name).matcher(xml);
        return m.find() ? (m.group(1) == null ? "" : m.group(1)) : null;
    }

    static List<String> findAll(String xml, String name) {
        List<String> all = new ArrayList<>();
        if (xml != null) {
            Matcher m = element(name).matcher(xml);
            while (m.find()) {
                all.add(m.group(1) == null ? "" : m.group(1));
            }
        }
        return all;
    }

    private static Pattern element(String name) {
        return ELEMENTS.computeIfAbsent(name, n -> Pattern.compile(
                "<(?:[\\w.-]+:)?" + n + "(?:\\s[^>]*)?(?:/>|>(.*?)</(?:[\\w.-]+:)?" + n + "\\s*>)", Pattern.DOTALL));
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    static String unescape(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    /** One request: its action, its XML and its binary parts by content id. */
    static final class Request {
        final String action;
        final String xml;
        private final Map<String, byte[]> parts;
        private final boolean escaped;

        /**
         * The action is the last part of SOAPAction, or the body element's name less "Request".
         * escaped: the client escapes this service's values (the gateway), so they are unescaped.
         */
        Request(String contentType, String soapAction, byte[] body, boolean escaped) {
            this.escaped = escaped;
            this.parts = new HashMap<>();
            if (contentType != null && contentType.toLowerCase().contains("multipart")) {
                Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
                String boundary = b.find() ? b.group(1) : "boundary";
                String root = null;
                // Latin-1 keeps one char per byte, so binary parts come back unchanged.
                for (String piece : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote("\r\n\r\n--" + boundary))) {
                    if (piece.startsWith("--")) {
                        break;
                    }
                    piece = piece.startsWith("\r\n") ? piece.substring(2) : piece;
                    int end = piece.indexOf("\n\n");
                    if (end < 0) {
                        continue;
                    }
                    Matcher id = Pattern.compile("(?im)^Content-Id:\\s*<?([^>\\r\\n]+)>?").matcher(piece.substring(0, end));
                    byte[] data = piece.substring(end + 2).getBytes(StandardCharsets.ISO_8859_1);
                    if (id.find()) {
                        parts.put(id.group(1).trim(), data);
                    } else if (root == null) {
                        root = new String(data, StandardCharsets.UTF_8);
                    }
                }
                this.xml = root == null ? "" : root;
            } else {
                this.xml = new String(body, StandardCharsets.UTF_8);
            }
            String action = null;
            if (soapAction != null) {
                action = soapAction.replace("\"", "").trim();
                action = action.substring(action.lastIndexOf('/') + 1);
            }
            if (action == null || action.isEmpty()) {
                Matcher m = BODY.matcher(xml);
                action = m.find() ? m.group(1).replaceFirst("Request$", "") : "";
            }
            this.action = action;
        }

        /** The value of the first element with this name; null when absent or empty. */
        String get(String name) {
            return value(find(xml, name));
        }

        String get(String within, String name) {
            return value(find(find(xml, within), name));
        }

        List<String> all(String name) {
            return findAll(xml, name);
        }

        private String value(String raw) {
            if (raw == null || raw.isEmpty()) {
                return null;
            }
            return escaped ? unescape(raw) : raw;
        }

        /** The bytes of an element holding an XOP link (or inline base64); null when none. */
        byte[] data(String elementXml) {
            if (elementXml == null || elementXml.isEmpty()) {
                return null;
            }
            Matcher m = CID.matcher(elementXml);
            if (m.find()) {
                return parts.get(m.group(1));
            }
            String inline = find(elementXml, "Data");
            inline = (inline == null ? elementXml : inline).trim();
            try {
                return inline.isEmpty() ? null : Base64.getMimeDecoder().decode(inline);
            } catch (IllegalArgumentException e) {
                return null;
            }
        }
    }

    /** A reply: <Action>Response in a SOAP envelope, values added in order, one line. */
    static final class Reply {
        final String action;
        int code;
        private final StringBuilder body = new StringBuilder();

        private Reply(String action, int code, String message) {
            this.action = action;
            this.code = code;
            add("ReturnCode", code);
            add("Message", message);
        }

        /** Adds name with value; a null or empty value is left out (the client reads it as absent). */
        Reply add(String name, Object value) {
            String text = value == null ? "" : String.valueOf(value);
            if (!text.isEmpty()) {
                body.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
            }
            return this;
        }

        Reply open(String name) {
            body.append('<').append(name).append('>');
            return this;
        }

        Reply close(String name) {
            body.append("</").append(name).append('>');
            return this;
        }

        @Override
        public String toString() {
            return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                    + "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                    + "<" + action + "Response>" + body + "</" + action + "Response>"
                    + "</soap:Body></soap:Envelope>";
        }
    }

    static Reply ok(String action) {
        return new Reply(action, 0, null);
    }

    static Reply error(String action, int code, String message) {
        return new Reply(action, code, message);
    }
}
