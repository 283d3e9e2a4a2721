/*
 * Serves one file on an SMB share through the local HttpServer, so a player can read it over HTTP.
 * The SMB context is opened on the first request and then reused. Each request opens the file from
 * its start and skips to the requested range. The length read on the first request is cached and
 * reported as the file size.
 */
package com.selrevan.home_radio;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.selrevan.SambaContext;
import com.selrevan.SambaFile;

import java.io.IOException;
import java.io.InputStream;

public class SambaLoader extends HttpServer {
    private long length = -1;
    private SambaContext context;
    private final Uri uri;

    protected SambaLoader(String url) throws IOException {
        uri = Uri.parse(url);
        // Listens from construction on, so the server is ready once the constructor returns.
        startListenThread();
    }

    @Override
    public void close() throws IOException {
        super.close();
    }

    @Override
    protected synchronized Input openInput(String method, String requestedFilePath, long rangeBeg, HttpHeaders params, InputStream postData) throws IOException {
        if (context == null)
            context = Utils.openSambaContext(uri);
        SambaFile f = context.getFileFromPath(uri.getPath().substring(1));
        if (length == -1)
            length = f.getLength();
        InputStream is = f.getInputStream();
        // A range is served by reading and discarding rangeBeg bytes of a fresh stream.
        if (rangeBeg > 0)
            Utils.skipStreamFully(is, rangeBeg);
        return new HttpInput(is, f.getName());
    }

    private class HttpInput extends Input {
        private final InputStream is;
        private final String mime;

        @Override
        boolean isSeekable() { return true; }

        @Override
        public int read(@NonNull byte[] buf, int offs, int n) throws IOException {
            return is.read(buf, offs, n);
        }

        HttpInput(InputStream is, String name) throws IOException {
            this.is = is;
            // The MIME type is chosen from the file name's extension.
            this.mime = Utils.getMimeType(Utils.getExtension(name));
        }

        @Override
        String getMimeType() {
            return mime;
        }

        @Override
        public void close() throws IOException {
            super.close();
            is.close();
        }

        @Override
        long getFileSize() {
            return length;
        }
    }
}
