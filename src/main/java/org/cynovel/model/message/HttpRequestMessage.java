/*
 * Sends an HTTP/1.1 request over a plain socket and parses what comes back into an
 * HttpResponseMessage. The request line is built from the stored UpnpRequest's method and raw URI.
 * A Host header and a Connection header are always written, then the inherited headers, then the
 * body bytes. The reply's status line and headers are parsed by hand. A chunked body is decoded by
 * the nested ChunkedInputStream before Utils.readBytes collects it. Any IOException, including a
 * malformed status line, makes send return null.
 */
package org.cynovel.model.message;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.cynovel.HttpServer;
import org.cynovel.Utils;

/**
 * An HTTP request message that can be sent over a plain socket and return the parsed response,
 * see {@link #send(String)}.
 */
public final class HttpRequestMessage extends UpnpMessage {

    /**
     * Method and URI for the request line, the Host header and the connect address.
     */
    private final UpnpRequest req;

    /**
     * Copy constructor.
     */
    public HttpRequestMessage(HttpRequestMessage source) {
        super(source);
        // The copy shares this UpnpRequest object, and the super copy constructor shares the same
        // headers object too.
        req = source.req;
    }

    protected HttpRequestMessage(UpnpRequest operation) {
        super(true);
        this.req = operation;
    }

    public HttpRequestMessage(UpnpRequest.Method method, URI uri, HttpServer.HttpHeaders hdrs) {
        super(true);
        this.req = new UpnpRequest(method, uri);
        // Each entry becomes one header value in headers, which super(true) created with name
        // normalization on.
        for (Map.Entry<String, String> entry : hdrs.entrySet()) {
            headers.add(entry.getKey(), entry.getValue());
        }
    }

    public HttpRequestMessage(UpnpRequest.Method method, URL url) {
        super(true);
        this.req = new UpnpRequest(method, url);
    }

    /**
     * The caller's UpnpHeaders object is used as is, so name normalization depends on how it was
     * built.
     */
    public HttpRequestMessage(UpnpRequest.Method method, URL url, UpnpHeaders hdrs) {
        super(hdrs);
        this.req = new UpnpRequest(method, url);
    }

    /**
     * @return The request line followed by the headers and the string body, if any.
     */
    @Override
    public String toString() {
        return req.toString() + "\n" + super.toString();
    }

    /**
     * Returns the raw path plus the raw query, if any; for example "/a%20b" and "x=1" give
     * "/a%20b?x=1".
     */
    private String getUriPath() {
        // Raw forms, so percent-encoded characters stay encoded in the request line.
        String path = req.uri.getRawPath();
        String query = req.uri.getRawQuery();
        if (query != null) path += "?" + query;
        return path;
    }

    /**
     * Sends this request and reads the response.
     *
     * @return The response, or null if an I/O error occurred.
     */
    public HttpResponseMessage send(String userAgent) {
        URI uri = req.uri;
        String host = uri.getHost();
        int port = uri.getPort();
        if (port == -1) {
            port = 80;
        }
        Socket socket = new Socket();
        InetSocketAddress addr = new InetSocketAddress(host, port);
        try {
            // The same 10000 ms limit applies to the connect and to every blocking read.
            socket.setSoTimeout(HTTP_TIMEOUT_SECONDS * 1000);
            socket.connect(addr, HTTP_TIMEOUT_SECONDS * 1000);
            OutputStream os = socket.getOutputStream();
            try {
                PrintWriter pw = new PrintWriter(os);
                String requestPath = getUriPath();
                pw.print(req.method);
                pw.print(' ');
                pw.print(requestPath);
                // This writes a request line such as "GET /desc.xml HTTP/1.1".
                pw.print(" HTTP/1.1\r\n");
                pw.print("Host: ");
                // The authority keeps an explicit port, for example "host:8080".
                pw.print(uri.getAuthority());
                pw.print("\r\n");
                // With Close, the server may end the stream after the response, which lets a body
                // without chunking be read to end of stream.
                pw.print("Connection");
                pw.print(": ");
                pw.print("Close");
                pw.print("\r\n");
                if (userAgent != null) {
                    pw.print("User-Agent");
                    pw.print(": ");
                    pw.print(userAgent);
                    pw.print("\r\n");
                }
                // A header with several values is written as one line per value.
                for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                    for (String value : entry.getValue()) {
                        String headerName = entry.getKey();
                        pw.print(headerName);
                        pw.print(": ");
                        pw.print(value);
                        pw.print("\r\n");
                    }
                }
                // A string body is encoded as UTF-8, so Content-Length counts bytes, not
                // characters: "é" counts as 2.
                byte[] data = getBodyBytes();
                if (data != null) {
                    pw.print("Content-Length");
                    pw.print(": ");
                    pw.print(data.length);
                    pw.print("\r\n");
                }
                pw.print("\r\n");
                // The text writer must be flushed before raw bytes go to os, or the body could
                // reach the wire ahead of the header lines.
                pw.flush();
                if (data != null) {
                    os.write(data);
                }
                os.flush();
                InputStream is = socket.getInputStream();
                try {
                    is = new BufferedInputStream(is);
                    String inLine = Headers.readLine(is);
                    // A limit of 3 keeps spaces inside the phrase: "HTTP/1.1 404 Not Found" gives
                    // "HTTP/1.1", "404" and "Not Found". A line without a phrase, such as
                    // "HTTP/1.1 200", gives only 2 tokens and throws.
                    String[] tokens = inLine.split(" ", 3);
                    if (tokens.length < 3) {
                        throw new IOException("Token expected");
                    }
                    int code;
                    try {
                        // A status code that is not a number becomes an IOException, so the outer
                        // catch turns it into a null result.
                        code = Integer.parseInt(tokens[1]);
                    } catch (NumberFormatException nfe) {
                        throw new IOException(nfe.getMessage());
                    }
                    String phrase = tokens[2];
                    HttpResponseMessage msg = new HttpResponseMessage(new UpnpResponse(code, phrase));
                    UpnpHeaders hdrs = msg.headers;
                    // Headers end at the blank line or at end of stream, even when they come in
                    // several packets. Lines without a colon are skipped.
                    while (true) {
                        String line = Headers.readLine(is);
                        if (TextUtils.isEmpty(line)) {
                            break;
                        }
                        int separator = line.indexOf(':');
                        if (separator >= 0) {
                            String name = line.substring(0, separator).trim();
                            // Name and value are trimmed, and each line is stored with put as a
                            // one-element list.
                            hdrs.put(name, Collections.singletonList(line.substring(separator + 1).trim()));
                        }
                    }
                    // Only the first value is checked, and only the exact value "chunked" wraps
                    // the stream; any other encoding is read unchanged.
                    List<String> encs = hdrs.get("Transfer-encoding");
                    if (encs != null) {
                        String enc = encs.get(0);
                        switch (enc) {
                            case "chunked":
                                is = new ChunkedInputStream(is);
                        }
                    }
                    byte[] bodyBytes = Utils.readBytes(is);
                    if (bodyBytes.length > 0) {
                        // A text or untyped body is decoded with the Content-Type charset, or
                        // UTF-8 when there is none, and any other body is kept as bytes. An empty
                        // body leaves the message without a body.
                        if (hdrs.isContentTypeMissingOrText()) {
                            msg.setBodyCharacters(bodyBytes);
                        } else {
                            msg.setBody(bodyBytes);
                        }
                    }
                    return msg;
                } finally {
                    is.close();
                }
            } finally {
                os.close();
            }
        } catch (IOException ignored) {
        } finally {
            try {
                // The socket is closed on every path, including after the streams are closed.
                socket.close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Decodes a body sent with chunked transfer encoding.
     */
    private static class ChunkedInputStream extends InputStream {

        private final InputStream is;
        /**
         * -2 means a size line must be read next, and -1 means the zero-size last chunk was seen.
         * 0 means the CRLF after the chunk data comes next, and a positive value is the count of
         * data bytes left in the current chunk.
         */
        private int chunkSize = -2;
        private final StringBuilder sb = new StringBuilder();

        ChunkedInputStream(InputStream is) {
            // Size lines are read one byte at a time, so a stream without mark support is buffered
            // first.
            if (!is.markSupported()) {
                is = new BufferedInputStream(is);
            }
            this.is = is;
        }

        @Override
        public int read() throws IOException {
            // Only the array form of read decodes chunks.
            throw new IOException();

        }

        @Override
        public int read(@NonNull byte[] buffer, int offset, int count) throws IOException {
            int result = -1;
            do {
                if (chunkSize <= 0) {
                    if (chunkSize == -1) {
                        return result;
                    }
                    sb.setLength(0);
                    boolean beforeExtension = true;
                    // This loop reads one line up to CRLF; a lone CR followed by anything else is
                    // treated as truncated input.
                    for (; ; ) {
                        int b = is.read();
                        if (b == -1) {
                            throw new EOFException();
                        }
                        if (b == '\r') {
                            if (is.read() != '\n') {
                                throw new EOFException();
                            }
                            // After a chunk's data the line must be empty. Setting -2 then makes
                            // the next pass read a new size line.
                            if (chunkSize == 0) {
                                if (sb.length() > 0) {
                                    throw new IOException("Unexpected data in chunked encoding");
                                }
                                chunkSize = -2;
                            } else {
                                String s = sb.toString();
                                try {
                                    // The size is hexadecimal, and anything after ';' is dropped:
                                    // "1a;ext=v" gives 26.
                                    chunkSize = Integer.parseInt(s, 16);
                                } catch (NumberFormatException nfe) {
                                    throw new IOException("Invalid chunked nuber: " + s);
                                }
                                if (chunkSize == 0) {
                                    // A zero size marks the end, and later calls return -1 without
                                    // reading any trailer lines.
                                    chunkSize = -1;
                                }
                            }
                            break;
                        }
                        if (beforeExtension) {
                            if (b == ';') {
                                beforeExtension = false;
                            }
                        }
                        if (beforeExtension) {
                            sb.append((char) (b & 255));
                        }
                    }
                    // The loop goes back, now with a positive size or the end marker.
                    continue;
                }
                // At most the rest of the current chunk is read: with count 4096 and chunkSize 26,
                // no more than 26 bytes.
                result = is.read(buffer, offset, Math.min(count, chunkSize));
                if (result == -1) {
                    throw new EOFException();
                }
                chunkSize -= result;
                break;
            }
            while (true);
            return result;
        }
    }

    /**
     * Used in milliseconds for both the connect timeout and the read timeout.
     */
    private static final int HTTP_TIMEOUT_SECONDS = 10;
}
