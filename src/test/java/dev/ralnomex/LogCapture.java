package dev.ralnomex;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Collects what the loggers print (slf4j-simple writes to System.err) while it is open. */
public final class LogCapture implements AutoCloseable {
    private final PrintStream previous = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public LogCapture() {
        System.setErr(new PrintStream(out, true));
    }

    public String text() {
        return out.toString();
    }

    @Override
    public void close() {
        System.setErr(previous);
    }
}
