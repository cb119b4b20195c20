// Stand-in servers (sign-in, portal, records, vision, AWS): request and answer helpers over the JDK's
// com.sun.net.httpserver, shared by every stand-in.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Http {
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private Http() {}

    /** A request read in full before any stand-in looks at it. */
    static final class Request {
        final HttpExchange exchange;
        final String method;
        final String host;
        /** Raw path with its leading and trailing slashes removed, e.g. "api/v1/me". */
        final String path;
        final String rawQuery;
        final byte[] body;

        Request(HttpExchange exchange) throws IOException {
            this.exchange = exchange;
            method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            String h = exchange.getRequestHeaders().getFirst("Host");
            h = h == null ? "" : h.toLowerCase(Locale.ROOT);
            host = h.contains(":") ? h.substring(0, h.indexOf(':')) : h;
            String p = exchange.getRequestURI().getRawPath();
            path = p == null ? "" : p.replaceAll("^/+|/+$", "");
            rawQuery = exchange.getRequestURI().getRawQuery();
            body = exchange.getRequestBody().readAllBytes();
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        /** The token of an "Authorization: Bearer ..." header, or null. */
        String bearer() {
            String a = header("Authorization");
            if (a == null || !a.regionMatches(true, 0, "Bearer ", 0, 7)) return null;
            String t = a.substring(7).trim();
            return t.isEmpty() ? null : t;
        }

        /**
         * The path's segments when method and pattern match, else null. A "*" in the pattern matches
         * any one segment; captured segments come back percent-decoded, in order.
         */
        String[] match(String m, String pattern) {
            if (!method.equals(m)) return null;
            String[] want = pattern.split("/");
            String[] have = path.split("/", -1);
            if (want.length != have.length) return null;
            List<String> caught = new ArrayList<>();
            for (int i = 0; i < want.length; i++) {
                if (want[i].equals("*")) caught.add(decode(have[i]));
                else if (!want[i].equals(have[i])) return null;
            }
            return caught.toArray(new String[0]);
        }

        Map<String, String> query() {
            return parseForm(rawQuery);
        }

        /** Query parameters and, for a form body, its fields (the body wins). */
        Map<String, String> form() {
            Map<String, String> out = query();
            String type = header("Content-Type");
            if (type != null && type.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
                out.putAll(parseForm(text()));
            }
            return out;
        }

        String text() {
            return new String(body, StandardCharsets.UTF_8);
        }

        JsonObject json() {
            try {
                JsonElement e = GSON.fromJson(text(), JsonElement.class);
                if (e != null && e.isJsonObject()) return e.getAsJsonObject();
            } catch (RuntimeException ignored) {
            }
            throw new Fail(400, error("body must be a JSON object"));
        }

        /** Parts of a multipart/form-data body. */
        List<Part> parts() {
            String type = header("Content-Type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (b < 0) throw new Fail(400, error("multipart/form-data body expected"));
            String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
            return parseMultipart(body, boundary);
        }
    }

    /** One part of a multipart body: its field name, file name (null for plain fields), type and bytes. */
    static final class Part {
        String name;
        String fileName;
        String contentType;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** An answer: status, headers and body. */
    static final class Response {
        final int status;
        final Map<String, String> headers = new LinkedHashMap<>();
        final byte[] body;

        Response(int status, String contentType, byte[] body) {
            this.status = status;
            this.body = body;
            if (contentType != null) headers.put("Content-Type", contentType);
        }

        Response header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    /** Thrown by a stand-in to answer with an error at once. */
    static final class Fail extends RuntimeException {
        final Response response;

        Fail(int status, JsonObject body) {
            super(body.toString());
            response = json(status, body);
        }

        Fail(Response response) {
            super("HTTP " + response.status);
            this.response = response;
        }
    }

    static Response json(int status, Object body) {
        String text = body instanceof JsonElement ? GSON.toJson((JsonElement) body) : GSON.toJson(body);
        return new Response(status, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    static Response empty(int status) {
        return new Response(status, null, new byte[0]);
    }

    static Response bytes(int status, String contentType, byte[] body) {
        return new Response(status, contentType, body);
    }

    static Response text(int status, String contentType, String body) {
        return new Response(status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    /** {"message": text}, the error body of the portal and records servers. */
    static JsonObject error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("message", message);
        return o;
    }

    static void send(HttpExchange ex, Response r) throws IOException {
        r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        boolean noBody = r.body.length == 0 || ex.getRequestMethod().equalsIgnoreCase("HEAD");
        ex.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
        if (!noBody) ex.getResponseBody().write(r.body);
        ex.close();
    }

    static Map<String, String> parseForm(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        if (s == null || s.isEmpty()) return out;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(decode(k.replace('+', ' ')), decode(v.replace('+', ' ')));
        }
        return out;
    }

    /** Percent-decoding as for a path: a "+" stays a "+". */
    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < in.length; i++) {
            if (in[i] == '%' && i + 2 < in.length) {
                out.write(Integer.parseInt(new String(in, i + 1, 2, StandardCharsets.US_ASCII), 16));
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    static String encode(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static long parseId(String s) {
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException e) {
            throw new Fail(404, error("no such id: " + s));
        }
    }

    /** A string member of a JSON object, or null when absent or null. */
    static String str(JsonObject o, String name) {
        if (o == null || !o.has(name) || o.get(name).isJsonNull()) return null;
        JsonElement e = o.get(name);
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static JsonObject obj(JsonObject o, String name) {
        if (o == null || !o.has(name) || !o.get(name).isJsonObject()) return null;
        return o.getAsJsonObject(name);
    }

    /** Splits a multipart body at "--boundary" lines; each part's headers end at an empty line. */
    static List<Part> parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.US_ASCII);
        List<Part> parts = new ArrayList<>();
        int at = indexOf(body, delim, 0);
        while (at >= 0) {
            int start = at + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next - 2; // CRLF before the next delimiter
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), start);
            if (headEnd < 0 || headEnd > end) throw new Fail(400, error("malformed multipart body"));
            Part part = new Part();
            for (String line : new String(body, start, headEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("content-disposition:")) {
                    part.name = attribute(line, "name");
                    part.fileName = attribute(line, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = line.substring(13).trim();
                }
            }
            part.data = java.util.Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, end));
            parts.add(part);
            at = next;
        }
        return parts;
    }

    private static String attribute(String header, String name) {
        // Only quoted values are matched, so an unquoted token value such as name=field, which
        // multipart/form-data headers may use, gives null here.
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i);\\s*" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static String escapeHtml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
