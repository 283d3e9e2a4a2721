package org.cynovel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import org.cynovel.model.types.ErrorCode;

/**
 * Helpers of the UPnP library: locking, streams, addresses, comma-separated lists, and its exception types.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Takes the lock, waiting until it is free; an interrupt while waiting throws.
     */
    public static void lock(Lock lock) throws InterruptedException {
        lock.lockInterruptibly();
    }

    /**
     * Reads the stream to its end.
     */
    public static byte[] readBytes(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = is.read(buf, 0, buf.length)) != -1; )
            bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    /**
     * Resolves a host name or literal address; a name that does not resolve throws IllegalArgumentException.
     */
    public static InetAddress getInetAddressByName(String name) {
        try {
            return InetAddress.getByName(name);
        } catch (UnknownHostException ex) {
            throw new IllegalArgumentException(ex);
        }
    }

    /**
     * The innermost cause of an exception chain.
     */
    public static Throwable unwrapException(Throwable t) {
        while (t.getCause() != null && t.getCause() != t)
            t = t.getCause();
        return t;
    }

    /**
     * Joins the values' strings with commas, escaping commas and backslashes inside them.
     */
    public static String toCommaSeparatedList(Object[] values) {
        StringBuilder sb = new StringBuilder();
        for (Object v : values) {
            if (sb.length() > 0) sb.append(',');
            sb.append(String.valueOf(v).replace("\\", "\\\\").replace(",", "\\,"));
        }
        return sb.toString();
    }

    /**
     * Splits at the commas that are not escaped and unescapes the parts; null or "" gives null.
     */
    public static String[] fromCommaSeparatedList(String s) throws InvalidValueException {
        if (s == null || s.isEmpty()) return null;
        List<String> parts = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                if (++i == s.length()) throw new InvalidValueException("Escape character at the end of: " + s);
                sb.append(s.charAt(i));
            } else if (c == ',') {
                parts.add(sb.toString());
                sb.setLength(0);
            } else sb.append(c);
        }
        parts.add(sb.toString());
        return parts.toArray(new String[0]);
    }

    /**
     * A message or value that cannot be read.
     */
    public static class UnsupportedDataException extends Exception {
        public UnsupportedDataException(String s) {
            super(s);
        }

        public UnsupportedDataException(String s, Throwable cause) {
            super(s, cause);
        }
    }

    /**
     * A value of the wrong form.
     */
    public static class InvalidValueException extends Exception {
        public InvalidValueException(String s) {
            super(s);
        }
    }

    /**
     * A descriptor that cannot be read or written.
     */
    public static class DescriptorBindingException extends Exception {
        public DescriptorBindingException(String s, Throwable cause) {
            super(s, cause);
        }
    }

    /**
     * A descriptor that lacks what UDA requires.
     */
    public static class ValidationException extends Exception {
        public ValidationException(String s) {
            super(s);
        }
    }

    /**
     * A device that the registry cannot take.
     */
    public static class RegistrationException extends RuntimeException {
        public RegistrationException(String s) {
            super(s);
        }
    }

    /**
     * A UPnP action error with its UDA error code.
     */
    public static class ActionException extends Exception {
        public final int errorCode;

        public ActionException(int errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public ActionException(ErrorCode errorCode, String message) {
            this(errorCode.code, message);
        }

        public ActionException(String message) {
            this(ErrorCode.ACTION_FAILED, message);
        }

        public ActionException(String message, Throwable cause) {
            this(message);
            initCause(cause);
        }

        /**
         * An action that was cancelled before it finished; no response is sent for it.
         */
        public static class ActionCancelledException extends ActionException {
            public ActionCancelledException(String message) {
                super(message);
            }
        }
    }
}
