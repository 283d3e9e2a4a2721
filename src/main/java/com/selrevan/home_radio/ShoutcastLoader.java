package com.selrevan.home_radio;

import android.net.Uri;
import android.support.annotation.NonNull;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import javax.net.ssl.SSLSocketFactory;

/**
 * Serves one internet radio station over the local HTTP server. The station, given as
 * icy://host[:port]/path, is asked for ICY metadata; a .pls or .m3u playlist is followed to its
 * first stream. The audio goes to the player without the metadata blocks, and each StreamTitle is
 * handed to onTitleReceived.
 */
public class ShoutcastLoader extends HttpServer {
    private static final int MAX_HOPS = 5;
    private static final int TIMEOUT_MS = 15000;
    private final String url;

    protected ShoutcastLoader(String url) throws IOException {
        this.url = url.startsWith("icy://") ? "http://" + url.substring(6) : url;
        startListenThread();
    }

    /**
     * Called on the loader's thread with each title that the station sends.
     */
    protected void onTitleReceived(String title) {
    }

    @Override
    protected Input openInput(String method, String requestedFilePath, long startFrom, HttpHeaders requestHeaders, InputStream postData) throws IOException {
        String u = url;
        for (int hop = 0; hop < MAX_HOPS; hop++) {
            Uri uri = Uri.parse(u);
            boolean tls = "https".equals(uri.getScheme());
            int port = uri.getPort() != -1 ? uri.getPort() : tls ? 443 : 80;
            String path = uri.getEncodedPath();
            if (path == null || path.isEmpty()) path = "/";
            if (uri.getEncodedQuery() != null) path += "?" + uri.getEncodedQuery();

            Socket s = tls ? SSLSocketFactory.getDefault().createSocket() : new Socket();
            s.connect(new InetSocketAddress(uri.getHost(), port), TIMEOUT_MS);
            s.setSoTimeout(TIMEOUT_MS);
            OutputStream os = s.getOutputStream();
            os.write(("GET " + path + " HTTP/1.0\r\nHost: " + uri.getHost() + "\r\nIcy-MetaData: 1\r\n"
                    + "User-Agent: HomeRadio\r\nAccept: */*\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            os.flush();
            InputStream is = new BufferedInputStream(s.getInputStream());
            // "ICY 200 OK" from old servers, "HTTP/1.x 200 OK" from others
            String[] status = readLine(is).split(" ");
            int code = status.length > 1 ? parseInt(status[1]) : 0;
            HttpHeaders hdrs = new HttpHeaders();
            for (String l; !(l = readLine(is)).isEmpty(); ) {
                int i = l.indexOf(':');
                if (i > 0) hdrs.put(l.substring(0, i).trim().toLowerCase(Locale.US), l.substring(i + 1).trim());
            }
            String location = hdrs.get("location");
            if (code / 100 == 3 && location != null) {
                s.close();
                u = resolve(u, location);
                continue;
            }
            if (code != 200) {
                s.close();
                throw new HttpErrorException(502, "Bad Gateway", "Station answered " + code);
            }
            String mime = hdrs.get("content-type");
            if (mime != null && mime.indexOf(';') != -1) mime = mime.substring(0, mime.indexOf(';')).trim();
            String extMime = Utils.getMimeType(Utils.getExtension(uri.getPath()));
            if (isPlaylist(mime) || (mime == null || mime.startsWith("text/")) && isPlaylist(extMime)) {
                String body;
                try {
                    body = Utils.readStreamToString(is, "UTF-8");
                } finally {
                    s.close();
                }
                u = firstStream(body);
                if (u == null) throw new IOException("No stream in the playlist " + uri);
                continue;
            }
            int metaInt = hdrs.containsKey("icy-metaint") ? parseInt(hdrs.get("icy-metaint")) : 0;
            return new StreamInput(s, is, metaInt, mime);
        }
        throw new IOException("Too many redirects for " + url);
    }

    private static boolean isPlaylist(String mime) {
        return "audio/x-scpls".equals(mime) || "audio/x-mpegurl".equals(mime)
                || "application/pls+xml".equals(mime) || "audio/mpegurl".equals(mime)
                || "application/vnd.apple.mpegurl".equals(mime);
    }

    private static String resolve(String base, String location) {
        return java.net.URI.create(base).resolve(location).toString();
    }

    /**
     * The first stream of a playlist: FileN= of a .pls, else the first line of an .m3u that is not
     * a comment.
     */
    static String firstStream(String playlist) {
        String m3u = null;
        for (String l : playlist.split("\r?\n|\r")) {
            l = l.trim();
            if (l.toLowerCase(Locale.US).matches("file\\d+=.*"))
                return l.substring(l.indexOf('=') + 1).trim();
            if (m3u == null && !l.isEmpty() && !l.startsWith("#") && !l.startsWith("[") && l.indexOf("://") > 0)
                m3u = l;
        }
        return m3u;
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String readLine(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(100);
        for (int c; (c = is.read()) != '\n'; ) {
            if (c == -1) {
                if (bos.size() == 0) throw new IOException("Station closed the connection");
                break;
            }
            if (c != '\r') bos.write(c);
        }
        return bos.toString("ISO-8859-1");
    }

    /**
     * The station's audio with the metadata blocks taken out: after every metaInt bytes of audio
     * comes a length byte (times 16) and that many bytes of "StreamTitle='...';" text.
     */
    private class StreamInput extends Input {
        private final Socket socket;
        private final InputStream is;
        private final int metaInt;
        private final String mime;
        private int audioLeft;

        StreamInput(Socket socket, InputStream is, int metaInt, String mime) {
            this.socket = socket;
            this.is = is;
            this.metaInt = metaInt;
            this.mime = mime;
            audioLeft = metaInt;
        }

        @Override
        String getMimeType() {
            return mime;
        }

        @Override
        public int read(@NonNull byte[] buf, int offs, int n) throws IOException {
            if (metaInt > 0 && audioLeft == 0) {
                readMetadata();
                audioLeft = metaInt;
            }
            if (metaInt > 0) n = Math.min(n, audioLeft);
            int r = is.read(buf, offs, n);
            if (r > 0 && metaInt > 0) audioLeft -= r;
            return r;
        }

        private void readMetadata() throws IOException {
            int len = is.read();
            if (len <= 0) return;
            byte[] meta = new byte[len * 16];
            for (int got = 0, r; got < meta.length; got += r) {
                if ((r = is.read(meta, got, meta.length - got)) < 0) return;
            }
            String s = new String(meta, StandardCharsets.UTF_8);
            int i = s.indexOf("StreamTitle='");
            if (i != -1) {
                i += "StreamTitle='".length();
                int e = s.indexOf("';", i);
                if (e == -1) e = s.lastIndexOf('\'');
                if (e >= i) onTitleReceived(s.substring(i, e));
            }
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
