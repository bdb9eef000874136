/*
 * Keeps a rolling in-memory window of log lines mirrored to a UTF-8 file. The constructor replays
 * the existing file through sanitize. append timestamps and sanitizes each message, keeps it, and
 * appends it to the file. Once the file grows past twice MAX_BYTES, append instead rewrites the
 * file from the window. keep drops the oldest lines until both limits hold, and I/O failures are
 * swallowed, so appending does not throw IOException.
 */
package com.quarorex.nfctest;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Locale;

/** Bounded diagnostic log; lines carrying NFC payloads are replaced before they are kept. */
public final class DiagnosticLog {
    public static final int MAX_LINES = 1500;
    public static final int MAX_BYTES = 150_000;

    private final File file;
    private final ArrayDeque<String> lines = new ArrayDeque<>();
    /**
     * Running UTF-8 size of the window, counting one extra byte per line for the newline that
     * snapshot adds. It is changed only in keep.
     */
    private int bytes;

    public DiagnosticLog(File file) {
        this.file = file;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), StandardCharsets.UTF_8))) {
            // A missing file ends in the ignored exception with an empty window. Stored lines are
            // sanitized again, so payload lines already in the file are replaced as well.
            for (String line; (line = reader.readLine()) != null;) keep(sanitize(line));
        } catch (IOException ignored) {}
    }

    public static String sanitize(String line) {
        if (line == null) return "[empty]";
        if (line.contains("RX nb0=") || line.contains("RX nb1="))
            return "[NFC backup bytes omitted]";
        if (line.contains("YM6:") || line.contains("YM4:"))
            return "[NFC text payload omitted]";
        // The payload checks run before truncation. A longer line is cut to 3,000 characters plus
        // a marker.
        return line.length() > 3_000 ? line.substring(0, 3_000) + " [truncated]" : line;
    }

    private void keep(String sanitized) {
        lines.add(sanitized); bytes += sanitized.getBytes(StandardCharsets.UTF_8).length + 1;
        // Eviction is from the head, so the oldest lines go first. Example: with 1500 lines held,
        // adding one removes exactly the oldest line, unless the byte limit forces more removals.
        while (lines.size() > MAX_LINES || bytes > MAX_BYTES) {
            String removed = lines.remove();
            bytes -= removed.getBytes(StandardCharsets.UTF_8).length + 1;
        }
    }

    public synchronized void append(String logMessage) {
        String stamped = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)
                .format(new Date()) + " " + sanitize(logMessage);
        keep(stamped);
        try {
            File parent = file.getParentFile();
            if (parent != null) parent.mkdirs();
            // The new line is already in the window, so the rewrite includes it. Returning here
            // prevents the line from being appended twice.
            if (file.exists() && file.length() > MAX_BYTES * 2L) {
                save();
                return;
            }
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write((stamped + "\n").getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {}
    }

    private void save() throws IOException {
        // The snapshot is written and synced to a .tmp sibling, then renamed over the file. If the
        // rename fails, the file is overwritten directly and the temp file is removed. save is
        // called only from append, which already holds the lock that snapshot takes.
        File temp = new File(file.getPath() + ".tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(snapshot().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!temp.renameTo(file)) {
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(snapshot().getBytes(StandardCharsets.UTF_8));
            }
            temp.delete();
        }
    }

    public synchronized String snapshot() {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(line).append('\n');
        return out.toString();
    }

    /**
     * Not synchronized: every trace line goes through a separate append with its own timestamp, so
     * lines from other threads may interleave with the trace.
     */
    public void error(String phase, Throwable error) {
        append("ERROR phase=" + phase + " type=" + error.getClass().getName()
                + " message=" + error.getMessage());
        StringWriter writer = new StringWriter();
        error.printStackTrace(new PrintWriter(writer));
        for (String trace : writer.toString().split("\\r?\\n")) append(trace);
    }
}
