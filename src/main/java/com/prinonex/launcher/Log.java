/*
 * Replaces both standard streams with ones that write every byte to the original console stream
 * and to one shared file stream, so existing print calls reach the log unchanged.
 */
package com.prinonex.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Sends everything the launcher prints to a log file as well as to the
 * console.
 */
final class Log {

    private Log() { }

    static void toFile(File file) {
        try {
            // Creates the parent folders first; if that fails, opening the file throws, and output
            // stays on the console only.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // System.out is read before setOut replaces it, so the Tee keeps the real console and
            // does not write to itself. Autoflush pushes each println to both.
            System.setOut(new PrintStream(new Tee(System.out, out), true));
            System.setErr(new PrintStream(new Tee(System.err, out), true));
        } catch (IOException e) {
            // A broken log must not stop the launcher from launching.
            System.out.println("No log file: " + e);
        }
    }

    private static final class Tee extends OutputStream {

        private final OutputStream _first;
        private final OutputStream _second;

        Tee(OutputStream first, OutputStream second) {
            _first = first;
            _second = second;
        }

        @Override
        public void write(int b) throws IOException {
            // Each write goes to the console first and then to the file; an exception from the
            // first skips the second.
            _first.write(b);
            _second.write(b);
        }

        @Override
        public void write(byte[] bytes, int offset, int length) throws IOException {
            _first.write(bytes, offset, length);
            _second.write(bytes, offset, length);
        }

        @Override
        public void flush() throws IOException {
            _first.flush();
            _second.flush();
        }
    }
}
