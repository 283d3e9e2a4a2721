package org.cynovel.model.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * HTTP headers: names looked up without regard to case, each with its values in order.
 * With normalization, a name is stored as "Content-Type" whatever its case when added.
 */
public class Headers extends TreeMap<String, List<String>> {

    private final boolean normalizeNames;

    public Headers(boolean normalizeNames) {
        super(String.CASE_INSENSITIVE_ORDER);
        this.normalizeNames = normalizeNames;
    }

    /**
     * Reads "Name: value" lines up to an empty line or the end of the stream; lines without a colon are skipped.
     */
    public Headers(InputStream is) throws IOException {
        this(false);
        for (String line; !(line = readLine(is)).isEmpty(); ) {
            int i = line.indexOf(':');
            if (i > 0) add(line.substring(0, i).trim(), line.substring(i + 1).trim());
        }
    }

    public void add(String name, String value) {
        if (normalizeNames) {
            StringBuilder sb = new StringBuilder();
            for (String part : name.split("-", -1))
                sb.append(sb.length() > 0 ? "-" : "").append(part.isEmpty() ? "" : part.substring(0, 1).toUpperCase() + part.substring(1).toLowerCase());
            name = sb.toString();
        }
        computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    public String getFirstHeader(String name) {
        List<String> values = get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /**
     * One line without its CR LF; "" at the end of the stream.
     */
    public static String readLine(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        for (int b; (b = is.read()) != -1 && b != '\n'; )
            if (b != '\r') bos.write(b);
        return bos.toString("ISO-8859-1");
    }

    /**
     * Each value as "Name: value" and CR LF.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> e : entrySet())
            for (String v : e.getValue()) sb.append(e.getKey()).append(": ").append(v).append("\r\n");
        return sb.toString();
    }
}
