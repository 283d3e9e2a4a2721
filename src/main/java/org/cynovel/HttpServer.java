package org.cynovel;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.cynovel.model.message.Headers;

/**
 * A small HTTP/1.1 server: one thread accepts, each connection is served on a thread of its own and
 * closed after one response. A subclass answers each request with an {@link Input}; a
 * FileNotFoundException from it gives 404, another IOException 500.
 */
public abstract class HttpServer {

    private final ServerSocket serverSocket;

    protected HttpServer(int port) throws IOException {
        serverSocket = new ServerSocket(port);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void startListenThread() {
        new Thread("HttpServer " + getPort()) {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket s = serverSocket.accept();
                        new Thread(() -> serve(s), "HttpServer connection").start();
                    } catch (IOException ignored) {
                        // closed
                    }
                }
            }
        }.start();
    }

    public void close() throws IOException {
        serverSocket.close();
    }

    /**
     * Answers one request, or gives null to close the connection without an answer.
     */
    protected abstract Input openInput(String method, String requestUriPath, long rangeBeg, HttpHeaders headers,
                                       InputStream postData) throws IOException;

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(10000);
            InputStream is = new BufferedInputStream(s.getInputStream());
            String[] request = Headers.readLine(is).split(" ");
            if (request.length < 2) return;
            HttpHeaders headers = new HttpHeaders();
            for (Map.Entry<String, List<String>> e : new Headers(is).entrySet())
                headers.put(e.getKey(), e.getValue().get(0));
            InputStream postData = null;
            String length = headers.get("Content-Length");
            if (length != null) postData = new LimitedInputStream(is, Long.parseLong(length.trim()));
            long rangeBeg = 0;
            String range = headers.get("Range");
            if (range != null && range.startsWith("bytes=") && range.indexOf('-') > 6)
                rangeBeg = Long.parseLong(range.substring(6, range.indexOf('-')).trim());
            Input input;
            try {
                input = openInput(request[0], request[1], rangeBeg, headers, postData);
            } catch (FileNotFoundException e) {
                input = new Input("Not Found") {
                    @Override
                    protected int getStatusCode() {
                        return 404;
                    }

                    @Override
                    protected String getStatusMessage() {
                        return "Not Found";
                    }
                };
            } catch (IOException e) {
                input = new Input(String.valueOf(e.getMessage())) {
                    @Override
                    protected int getStatusCode() {
                        return 500;
                    }

                    @Override
                    protected String getStatusMessage() {
                        return "Internal Server Error";
                    }
                };
            }
            if (input != null) input.write(s.getOutputStream());
        } catch (IOException | RuntimeException ignored) {
            // the client went away or sent no valid request
        }
    }

    /**
     * Header names without regard to case.
     */
    public static class HttpHeaders extends TreeMap<String, String> {
        public HttpHeaders() {
            super(String.CASE_INSENSITIVE_ORDER);
        }
    }

    /**
     * A response: status, headers and a body (an InputStream, or any other object as its text).
     */
    public abstract static class Input {
        private final InputStream body;

        protected Input(Object body) {
            this.body = body instanceof InputStream ? (InputStream) body
                    : new ByteArrayInputStream(String.valueOf(body).getBytes(StandardCharsets.UTF_8));
        }

        protected int getStatusCode() {
            return 200;
        }

        protected String getStatusMessage() {
            return "OK";
        }

        /**
         * The body's length, or -1 when not known (the body then ends with the connection).
         */
        protected long getFileSize() {
            return -1;
        }

        protected HttpHeaders getHeaders() {
            return null;
        }

        void write(OutputStream os) throws IOException {
            StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(getStatusCode()).append(' ').append(getStatusMessage()).append("\r\n");
            if (getHeaders() != null)
                for (Map.Entry<String, String> e : getHeaders().entrySet())
                    sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
            if (getFileSize() >= 0) sb.append("Content-Length: ").append(getFileSize()).append("\r\n");
            os.write(sb.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            byte[] buf = new byte[8192];
            for (int n; (n = body.read(buf)) != -1; ) os.write(buf, 0, n);
            os.flush();
        }
    }

    private static class LimitedInputStream extends FilterInputStream {
        private long left;

        LimitedInputStream(InputStream in, long length) {
            super(in);
            left = length;
        }

        @Override
        public int read() throws IOException {
            if (left <= 0) return -1;
            left--;
            return super.read();
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (left <= 0) return -1;
            int n = super.read(b, off, (int) Math.min(len, left));
            if (n > 0) left -= n;
            return n;
        }
    }
}
