// Stand-in for the app's server (the real one can't be had here): in-memory, for runs and tests.
// This file reads one HTTP request: path, query, form fields, JSON, multipart parts and the session cookie.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Request {
    static final String COOKIE = "linked_session";

    /** One part of a multipart body; filename is null for plain (e.g. JSON) parts. */
    static final class Part {
        String name, filename, type;
        byte[] data;
    }

    final String method;
    final String path;
    final String[] segments;
    final Map<String, String> query;
    final Map<String, String> form = new LinkedHashMap<>();
    final List<Part> parts = new ArrayList<>();
    final byte[] body;
    final String session;
    final List<String> params = new ArrayList<>();

    Request(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase();
        path = ex.getRequestURI().getPath();
        segments = path.replaceAll("^/+|/+$", "").split("/+");
        query = decodePairs(ex.getRequestURI().getRawQuery());
        body = readAll(ex.getRequestBody());
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        if (type.toLowerCase().startsWith("application/x-www-form-urlencoded"))
            form.putAll(decodePairs(text()));
        else if (type.toLowerCase().startsWith("multipart/"))
            parseMultipart(boundary(type));
        session = sessionOf(ex.getRequestHeaders().get("Cookie"));
    }

    /** Matches "METHOD /a/{x}/b" against this request; on success the {x} values are in params. */
    boolean is(String method, String pattern) {
        if (!this.method.equals(method)) return false;
        String[] want = pattern.replaceAll("^/+|/+$", "").split("/+");
        if (want.length != segments.length) return false;
        List<String> bound = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            if (want[i].startsWith("{")) bound.add(segments[i]);
            else if (!want[i].equals(segments[i])) return false;
        }
        params.clear();
        params.addAll(bound);
        return true;
    }

    String param(int i) {
        return params.get(i);
    }

    String text() {
        return new String(body, StandardCharsets.UTF_8);
    }

    /** The JSON sent as the whole body, or as the plain multipart part with that name. */
    JsonElement json(Gson gson, String partName) {
        String s = null;
        if (!parts.isEmpty()) {
            for (Part p : parts)
                if (p.filename == null && partName != null && p.name.equals(partName)) s = new String(p.data, StandardCharsets.UTF_8);
        } else {
            s = text();
        }
        return s == null || s.trim().isEmpty() ? null : gson.fromJson(s, JsonElement.class);
    }

    /** The first multipart part that carries a file, or null. */
    Part file() {
        for (Part p : parts)
            if (p.filename != null) return p;
        return null;
    }

    /** What received() reports: the decoded form for form bodies, else the body text. */
    String describe() {
        if (form.isEmpty()) return text();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet())
            sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> decodePairs(String raw) {
        Map<String, String> map = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return map;
    }

    /** The client may send back the whole Set-Cookie value, so look for our name among all pieces. */
    private static String sessionOf(List<String> headers) {
        if (headers == null) return null;
        for (String h : headers)
            for (String piece : h.split("[;,]")) {
                String p = piece.trim();
                if (p.startsWith(COOKIE + "=")) return p.substring(COOKIE.length() + 1);
            }
        return null;
    }

    private static String boundary(String type) {
        for (String piece : type.split(";")) {
            String p = piece.trim();
            if (p.toLowerCase().startsWith("boundary=")) return p.substring(9).replace("\"", "");
        }
        return null;
    }

    /** Binary safe: the parts are cut between "--boundary" delimiters on the raw bytes. */
    private void parseMultipart(String boundary) {
        if (boundary == null) return;
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break; // closing delimiter
            start += 2; // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next - 2; // CRLF before the next delimiter
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headerEnd >= 0 && headerEnd < end) {
                Part part = new Part();
                String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
                for (String line : headers.split("\r\n")) {
                    String lower = line.toLowerCase();
                    if (lower.startsWith("content-disposition:")) {
                        part.name = attribute(line, "name");
                        part.filename = attribute(line, "filename");
                    } else if (lower.startsWith("content-type:")) {
                        part.type = line.substring(13).trim();
                    }
                }
                int from = headerEnd + 4;
                part.data = new byte[Math.max(0, end - from)];
                System.arraycopy(body, from, part.data, 0, part.data.length);
                if (part.name == null) part.name = "";
                parts.add(part);
            }
            pos = next;
        }
    }

    private static String attribute(String line, String key) {
        for (String piece : line.split(";")) {
            String p = piece.trim();
            if (p.startsWith(key + "=")) return p.substring(key.length() + 1).replace("\"", "");
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
