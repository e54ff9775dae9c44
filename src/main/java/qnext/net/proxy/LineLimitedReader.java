package qnext.net.proxy;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what is left of an HTTP response line by line without waiting on a keep-alive
 * connection: read reports the end (-1) when the stream ends, when a limit of lines has been
 * read, or when no more data is waiting at the start of a line.
 */
public class LineLimitedReader {

    private static final int MAX_LINES = 256;

    private final InputStream in;
    private int lines = 0;
    private boolean done = false;

    public LineLimitedReader(InputStream in) {
        this.in = in;
    }

    /**
     * Reads at most one line, and at most buf.length bytes of it, into buf.
     *
     * @return the number of bytes read, or -1 at the end
     */
    public int read(byte[] buf) throws IOException {
        if (done || lines >= MAX_LINES || in.available() <= 0) {
            done = true;
            return -1;
        }
        int n = 0;
        while (n < buf.length) {
            int ch = in.read();
            if (ch < 0) {
                done = true;
                break;
            }
            buf[n++] = (byte) ch;
            if (ch == '\n') {
                lines++;
                break;
            }
        }
        return (n == 0) ? -1 : n;
    }
}
