/*
 * A small HTTP/1.1 server that binds a free local port and streams bodies from subclasses, which
 * supply each response through openInput. The constructor only binds the socket. Listening starts
 * when startListenThread runs a daemon accept loop, and each accepted connection gets its own
 * HttpServeThread. That thread parses the request line and headers, reads any byte Range, calls
 * openInput, picks the status and length headers, and copies the body to the socket. Exceptions
 * from openInput become plain-text error responses, and close() ends the accept loop by closing
 * the server socket.
 */
package com.selrevan.home_radio;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class HttpServer implements Closeable {
    private static final boolean debug = false;

    /**
     * Bound to port 0, so the system picks a free port; getUri reads back the real one.
     */
    protected final ServerSocket serverSocket;
    /**
     * Set by startListenThread; close() clears it before interrupting that thread.
     */
    protected Thread listenThread;

    /**
     * A response body source. The defaults describe a non-seekable stream of unknown size with no
     * MIME type and no extra headers. Callers must use the array read, because the single-byte
     * read always throws.
     */
    protected static abstract class Input extends InputStream {
        boolean isSeekable() {return false;}
        long getFileSize() {return -1;}
        String getMimeType() {return null;}
        HttpHeaders getHeaders() {return null;}
        @Override public abstract int read(@NonNull byte[] buffer, int offset, int length) throws IOException;

        @Override public int read() throws IOException {throw new IOException();}
    }

    protected HttpServer() throws IOException {
        serverSocket = new ServerSocket(0);
    }

    /**
     * Returns only after the accept thread is running.
     */
    protected void startListenThread() {
        listenThread = new Thread() {
            @Override
            public void run() {
                // The new thread blocks here until the caller's wait() below releases the monitor,
                // so this notify cannot fire before someone is waiting.
                synchronized (HttpServer.this) {
                    HttpServer.this.notify();
                }
                try {
                    // The loop ends only when accept throws, for example after close() closes
                    // serverSocket.
                    while (true) {
                        serveRequest(serverSocket.accept());
                    }
                } catch (IOException e) {
                }
            }
        };
        listenThread.setName("HTTP server");
        // Daemon, so an open server does not keep the process alive.
        listenThread.setDaemon(true);
        try {
            // The lock is held across start() and wait(); without it the thread's notify could
            // come first and wait() would block forever.
            synchronized (HttpServer.this) {
                listenThread.start();
                HttpServer.this.wait();
            }
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }

    public Uri getUri() {
        return Uri.parse("http://127.0.0.1:" + serverSocket.getLocalPort() + '/');
    }

    /**
     * One thread per connection, so a slow client never holds up accept().
     */
    private void serveRequest(final Socket socket) {
        new HttpServeThread(socket).start();
    }

    @Override
    public void close() throws IOException {
        // A local copy keeps the thread reachable for the closer after the field is cleared.
        final Thread lt = listenThread;
        listenThread = null;
        new Thread("Socket close") {
            @Override
            public void run() {
                try {
                    serverSocket.close();
                    if (lt != null) {
                        lt.interrupt();
                        lt.join(500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The varargs constructor takes alternating name and value arguments, so they must come in
     * pairs: ("Accept-Ranges", "bytes") gives one entry.
     */
    static class HttpHeaders extends HashMap<String, String> {
        private static final long serialVersionUID = 1L;

        HttpHeaders() {}
        HttpHeaders(String ... data) {
            for(int i=0; i<data.length; i+=2) put(data[i], data[i+1]);
        }
    }

    /**
     * When thrown from openInput, run() turns it into a response with status line "httpCode
     * statusMsg", the message as a plain-text body, and the headers from getHeaders(), which
     * subclasses may override.
     */
    static class HttpErrorException extends IOException {
        private static final long serialVersionUID = 1L;
        final int httpCode;
        final String statusMsg;

        HttpErrorException(int code, String status, String msg) {
            super(msg);
            this.httpCode = code;
            this.statusMsg = status;
        }

        HttpHeaders getHeaders() {return null;}
    }

    /**
     * A 304 sent with an empty body.
     */
    static class HttpNotModifiedException extends HttpErrorException {
        private static final long serialVersionUID = 1L;

        HttpNotModifiedException() {
            super(304, "Not Modified", "");
        }
    }

    /**
     * Holds the state of one connection. decodeHeaders fills method, requestedFilePath,
     * requestHeaders and postData, run() then reads them, and buf is reused when copying the body.
     */
    protected class HttpServeThread extends Thread {
        protected String method;
        protected final Socket socket;
        protected final HttpHeaders requestHeaders = new HttpHeaders();
        private final byte[] buf = new byte[8192];
        private String requestedFilePath;
        private InputStream postData;

        protected HttpServeThread(Socket s) {
            super("Http response");
            socket = s;
        }

        /**
         * Ends a line at LF, CR or CRLF. After a CR it peeks one byte with mark/reset, so a byte
         * that is not LF stays unread; this needs a stream that supports mark. Each byte becomes
         * one char, and at end of stream it returns whatever was gathered, possibly "".
         */
        private String readLine(InputStream is) throws IOException {
            final StringBuilder sb = new StringBuilder(200);
            while (true) {
                int c = is.read();
                if (c == -1 || c == '\n') break;
                else if (c == '\r') {
                    is.mark(1);
                    if (is.read() != '\n') is.reset();
                    break;
                } else sb.append((char)c);
            }
            return sb.toString();
        }

        /**
         * Returns true only when the request line had a method and a path and the headers were
         * read. Every false return except an empty first line has already sent an error response.
         * Any HTTP version token is ignored.
         */
        private boolean decodeHeaders() {
            try {
                // The buffer may read past the headers, so the POST body must be read through this
                // same stream; that is why PostData wraps it.
                final BufferedInputStream in = new BufferedInputStream(socket.getInputStream());
                final String inLine = readLine(in);

                if (TextUtils.isEmpty(inLine)) {
                    return false;
                } else {
                    final StringTokenizer st = new StringTokenizer(inLine);
                    if (!st.hasMoreTokens()) {
                        sendError(HTTP_BADREQUEST, "Syntax error", null);
                        return false;
                    } else {
                        method = st.nextToken();

                        if (st.hasMoreTokens()) {
                            String path = st.nextToken();

                            try {
                                // Decodes %XX escapes and turns '+' into a space; a malformed
                                // escape throws IllegalArgumentException and yields a 500.
                                requestedFilePath = URLDecoder.decode(path);
                            } catch (IllegalArgumentException e) {
                                sendError(HTTP_INTERNALERROR, "Invalid path: " + path, null);
                                return false;
                            }

                            // Headers end at the blank line or at end of stream, even when they
                            // come in several packets.
                            while (true) {
                                String line = readLine(in);
                                if (TextUtils.isEmpty(line)) break;
                                final int p = line.indexOf(':');
                                if (p >= 0) {
                                    // Names are lowercased, so lookups elsewhere use "range" and
                                    // "content-length". A repeated name keeps its last value, and
                                    // lines without ':' are dropped.
                                    final String atr = line.substring(0, p).trim().toLowerCase(Locale.US);
                                    final String val = line.substring(p + 1).trim();
                                    requestHeaders.put(atr, val);
                                }
                            }

                            if (method.equals("POST")) {
                                postData = new PostData(in);
                                // Value in milliseconds; a body read that blocks longer throws an
                                // IOException.
                                socket.setSoTimeout(POST_DATA_READ_TIMEOUT);
                            }
                        } else {
                            sendError(HTTP_BADREQUEST, "Missing URI", null);
                            return false;
                        }
                    }

                    return true;
                }
            } catch (IOException ioe) {
                sendError(HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: " + ioe.getMessage(), null);
            }
            return false;
        }

        @Override
        public void run() {
            Input in = null;

            try {
                if (!decodeHeaders()) return;

                // Only "bytes=start-end" is parsed. "bytes=100-199" gives 100 and 199.
                // "bytes=100-" sets startFrom to 100 and then fails on the empty end, so endAt
                // stays -1. "bytes=-500" has minus at 0 and keeps 0 and -1. Any other unit gets
                // 416.
                String range = requestHeaders.get("range");
                long startFrom = 0;
                long endAt = -1;
                if (range != null) {
                    if (range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int minus = range.indexOf('-');
                        if (minus > 0) {
                            try {
                                startFrom = Long.parseLong(range.substring(0, minus));
                                endAt = Long.parseLong(range.substring(minus + 1));
                            } catch (NumberFormatException nfe) {
                            }
                        }
                    } else {
                        sendError(HTTP_416, null, null);
                        return;
                    }
                }

                in = openInput(method, requestedFilePath, startFrom, requestHeaders, postData);

                final boolean canSeek = in.isSeekable();

                long fileSize = in.getFileSize();
                // With a known size of 1000, "bytes=1000-" gets 416, while "bytes=100-" or
                // "bytes=100-5000" ends at 999.
                if (range != null && fileSize != -1) {
                    if (startFrom >= fileSize) {
                        sendError(HTTP_416, "Start offset " + startFrom + " is greater than file size " + fileSize, null);
                        return;
                    }
                    // An end beyond the file is cut to its last byte as well.
                    if (endAt < 0 || endAt >= fileSize)
                        endAt = fileSize - 1;
                }

                String status = "200 OK";
                final HttpServer.HttpHeaders headers = new HttpServer.HttpHeaders(
                        "Accept-Ranges", canSeek ? "bytes" : "none"
                );
                long sendCount = -1;
                // Example: 100 to 999 of 1000 sends 900 bytes with "Content-Range: bytes
                // 100-999/1000". An unknown end or size shows as '*', with no Content-Length.
                // startFrom was handed to openInput; the body is copied from the stream's current
                // position without skipping.
                if (range != null && canSeek) {
                    if (endAt != -1) {
                        sendCount = endAt - startFrom + 1;
                        // A reversed range such as "bytes=500-100" on a stream of unknown size
                        // sends nothing.
                        if (sendCount < 0) sendCount = 0;
                        headers.put("Content-Length", String.valueOf(sendCount));
                    }
                    status = "206 Partial Content";
                    String hdr = "bytes " + startFrom + '-';
                    if (endAt != -1) hdr += endAt;
                    else hdr += '*';
                    hdr += '/';
                    if (fileSize != -1) hdr += fileSize;
                    else hdr += '*';
                    headers.put("Content-Range", hdr);
                } else {
                    // With no range, or a stream that can't seek, the whole stream is sent: with
                    // Content-Length when its size is known, otherwise until it ends.
                    if (fileSize != -1) {
                        sendCount = fileSize;
                        headers.put("Content-Length", String.valueOf(sendCount));
                    }
                }

                sendResponse(status, in, headers, sendCount);
            } catch (FileNotFoundException e) {
                sendError(HTTP_404, "File not found: " + requestedFilePath, null);
            } catch (HttpServer.HttpErrorException e) {
                sendError(e.httpCode + " " + e.statusMsg, e.getMessage(), e.getHeaders());
            } catch (IOException e) {
                Utils.log("HTTP connect error: " + e.getMessage());
                sendError(HTTP_INTERNALERROR, "SERVER INTERNAL ERROR: " + e.getMessage(), null);
            } finally {
                // sendResponse has usually closed the socket already; closing it again has no
                // effect.
                try {
                    socket.close();
                    if (in != null) in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Entries come out in HashMap order, so header order is not fixed.
         */
        private void writeHeaders(HttpServer.HttpHeaders hdrs, PrintWriter pw) {
            for (Map.Entry<String, String> e: hdrs.entrySet()) {
                pw.print(e.getKey() + ": " + e.getValue() + "\r\n");
            }
        }

        /**
         * Writes the status line, the Input's Content-Type, the given headers and then the Input's
         * own headers; a name in both sets is written twice. The PrintWriter is flushed before the
         * raw byte copy so headers reach the wire first. One response is sent per connection, and
         * write errors such as a client hang-up are swallowed.
         */
        private void sendResponse(String status, Input in, HttpServer.HttpHeaders headers, long sendCount) {
            try {
                OutputStream out = socket.getOutputStream();
                PrintWriter pw = new PrintWriter(out);
                pw.print("HTTP/1.1 " + status + " \r\n");

                final String mimeType = in.getMimeType();
                if (mimeType != null) {
                    pw.print("Content-Type: " + mimeType + "\r\n");
                }

                if (headers != null)
                    writeHeaders(headers, pw);

                final HttpHeaders inHdrs = in.getHeaders();
                if (inHdrs != null)
                    writeHeaders(inHdrs, pw);
                pw.print("\r\n");
                pw.flush();

                // -1 means unknown length: send until the input ends
                if (sendCount == -1) sendCount = Long.MAX_VALUE;
                Utils.copyStream(in, out, buf, sendCount);
                out.flush();
                out.close();
            } catch (IOException e) {
            } finally {
                try {
                    socket.close();
                } catch (Throwable t) {}
            }
        }

        /**
         * Sends msg as a text/plain body in the platform's default charset; a null msg gives an
         * empty body. With no Content-Length, the client sees the end when the socket closes.
         */
        private void sendError(String status, final String msg, HttpServer.HttpHeaders headers) {
            Input in = new Input() {
                private final InputStream is;

                {
                    is = new ByteArrayInputStream(msg == null ? new byte[0] : msg.getBytes());
                }

                @Override
                String getMimeType() {return "text/plain";}

                @Override
                public int read(@NonNull byte[] buf, int offs, int n) throws IOException {
                    return is.read(buf, offs, n);
                }
            };
            // -1: the message is sent whole, up to the end of the input.
            sendResponse(status, in, headers, -1);
        }

        /** Request body limited to the declared Content-Length. */
        private class PostData extends FilterInputStream {
            long fixedLength;

            /**
             * Reads the already-parsed headers, so it must be built after the header loop.
             */
            PostData(InputStream in) throws IOException {
                super(in);
                String l = requestHeaders.get("content-length");
                // A missing or non-numeric Content-Length ends header parsing with a 500 response.
                if (l == null) throw new IOException("chunked POST data not supported");
                try {
                    fixedLength = Long.valueOf(l);
                } catch (NumberFormatException e) {
                    throw new IOException("invalid Content-Length: " + l);
                }
            }

            @Override
            public int read(@NonNull byte[] buffer, int offset, int count) throws IOException {
                int n;
                if (fixedLength == 0)
                    n = -1;
                else {
                    // Caps each read at the bytes left: with 10 left and a count of 8192, it asks
                    // for 10. The int cast only runs when fixedLength is below count.
                    n = in.read(buffer, offset, count > fixedLength ? (int)fixedLength : count);
                    // A -1 from the socket leaves fixedLength as it was, so a later read asks
                    // again.
                    if (n > 0) fixedLength -= n;
                }
                return n;
            }
        }
    }

    /**
     * Each is the text that follows "HTTP/1.1 " on the status line.
     */
    protected static final String
            HTTP_BADREQUEST = "400 Bad Request",
            HTTP_404 = "404 Not Found",
            HTTP_INTERNALERROR = "500 Internal Server Error",
            HTTP_416 = "416 Range not satisfiable";

    private static final int POST_DATA_READ_TIMEOUT = 30000;

    /**
     * Returns the body for one request. postData is null unless the method is POST. A
     * FileNotFoundException gives 404, an HttpErrorException gives its own code, and any other
     * IOException gives 500.
     */
    protected abstract Input openInput(String method, String requestedFilePath, long startFrom,
                                       HttpServer.HttpHeaders requestHeaders, InputStream postData) throws IOException;
}
