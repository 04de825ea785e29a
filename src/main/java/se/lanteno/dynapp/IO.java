/*
 * Static stream helpers. copy moves an input stream into an output stream in 16 KB chunks until
 * end of stream. toByteArray and toString read a whole stream into memory, with toString decoding
 * it as UTF-8. closeQuietly closes while ignoring IOException, and newIOException turns any
 * Throwable into an IOException.
 */
package se.lanteno.dynapp;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IO {

    private static final int ENOUGH = 1024 * 16;

    /**
     * Neither stream is closed or flushed here; the caller owns both.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[ENOUGH];
        int len;
        while ((len = in.read(buf, 0, buf.length)) != -1) {
            out.write(buf, 0, len);
        }
    }

    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    public static byte[] toByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[ENOUGH];
        int nRead;
        while ((nRead = in.read(buf, 0, buf.length)) != -1) {
            out.write(buf, 0, nRead);
        }
        return out.toByteArray();
    }

    public static String toString(InputStream in) throws IOException {
        return new String(toByteArray(in), "UTF-8");
    }

    /**
     * An IOException is returned as it is. For any other Throwable the message is kept, but the
     * new exception's cause is the original's own cause, not the original itself.
     */
    public static IOException newIOException(Throwable cause) {
        IOException e;
        if (cause instanceof IOException) {
            e = (IOException) cause;
        } else {
            e = new IOException(cause.getMessage());
            e.initCause(cause.getCause());
        }
        return e;
    }
}
