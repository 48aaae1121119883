// Replacement for the agency's API server, Google's geocoding and the listing images, for tests and
// local runs: the request-field parser, for query strings, application/x-www-form-urlencoded bodies
// and multipart/form-data bodies (plain fields plus uploaded files).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class Form {
    /** One uploaded file part. */
    static final class FilePart {
        final String name, filename, contentType;
        final byte[] data;
        FilePart(String name, String filename, String contentType, byte[] data) {
            this.name = name; this.filename = filename; this.contentType = contentType; this.data = data;
        }
    }

    /** Plain fields, decoded, in arrival order (a repeated name keeps its last value). */
    final Map<String, String> fields = new LinkedHashMap<>();
    /** File parts by field name. */
    final Map<String, FilePart> files = new LinkedHashMap<>();

    /** Adds the pairs of a query string or urlencoded body ("a=1&b=x%20y"); null or "" adds nothing. */
    Form addUrlEncoded(String s) {
        if (s == null || s.isEmpty()) return this;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(decode(k), decode(v));
        }
        return this;
    }

    /** Adds the fields of a request body, by its Content-Type (multipart or urlencoded). */
    Form addBody(String contentType, byte[] body) {
        if (body == null || body.length == 0) return this;
        String ct = contentType == null ? "" : contentType;
        if (ct.toLowerCase(Locale.ROOT).startsWith("multipart/")) {
            String boundary = param(ct, "boundary");
            if (boundary == null || boundary.isEmpty()) throw new IllegalArgumentException("multipart body without boundary");
            addMultipart(boundary, body);
        } else {
            addUrlEncoded(new String(body, StandardCharsets.UTF_8));
        }
        return this;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException bad) { // a stray '%': keep the text as it came
            // Unlike URLDecoder, which throws on a malformed escape, this returns the input with
            // only '+' turned into a space, so any valid escapes elsewhere in the same string stay
            // encoded, as in "a%20b%" staying "a%20b%".
            return s.replace('+', ' ');
        }
    }

    /** The value of a header parameter such as boundary=... or name="..." (quotes removed), or null. */
    static String param(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String v = p.substring(eq + 1).trim();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
                return v;
            }
        }
        return null;
    }

    private void addMultipart(String boundary, byte[] body) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int p = pos + delim.length;
            if (p + 1 < body.length && body[p] == '-' && body[p + 1] == '-') break; // closing delimiter
            p = skipLineEnd(body, p);
            // headers end at the first empty line
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), p), sep = 4;
            int lfEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), p);
            if (headerEnd < 0 || (lfEnd >= 0 && lfEnd < headerEnd)) { headerEnd = lfEnd; sep = 2; }
            if (headerEnd < 0) break;
            String headers = new String(body, p, headerEnd - p, StandardCharsets.UTF_8);
            int dataStart = headerEnd + sep;
            int next = indexOf(body, delim, dataStart);
            if (next < 0) next = body.length;
            int dataEnd = next; // the line break before the delimiter belongs to the delimiter
            if (dataEnd > dataStart && body[dataEnd - 1] == '\n') dataEnd--;
            if (dataEnd > dataStart && body[dataEnd - 1] == '\r') dataEnd--;
            byte[] data = new byte[dataEnd - dataStart];
            System.arraycopy(body, dataStart, data, 0, data.length);
            addPart(headers, data);
            pos = next < body.length ? next : -1;
        }
    }

    private void addPart(String headers, byte[] data) {
        String disposition = null, type = null;
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) continue;
            String h = line.substring(0, colon).trim(), v = line.substring(colon + 1).trim();
            if (h.equalsIgnoreCase("Content-Disposition")) disposition = v;
            else if (h.equalsIgnoreCase("Content-Type")) type = v;
        }
        if (disposition == null) return;
        String name = param(disposition, "name"), filename = param(disposition, "filename");
        if (name == null) return;
        if (filename != null) files.put(name, new FilePart(name, filename, type, data));
        else {
            String cs = type == null ? null : param(type, "charset");
            String value;
            try {
                value = new String(data, cs == null ? StandardCharsets.UTF_8 : java.nio.charset.Charset.forName(cs));
            } catch (RuntimeException badCharset) {
                value = new String(data, StandardCharsets.UTF_8);
            }
            fields.put(name, value);
        }
    }

    private static int skipLineEnd(byte[] b, int p) {
        while (p < b.length && (b[p] == ' ' || b[p] == '\t')) p++; // transport padding
        if (p < b.length && b[p] == '\r') p++;
        if (p < b.length && b[p] == '\n') p++;
        return p;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
