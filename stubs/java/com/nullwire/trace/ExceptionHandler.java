// Stand-in for the nullwire trace library: saves uncaught exceptions as files and hands them on at the next start.
package com.nullwire.trace;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each uncaught exception is written to "&lt;time&gt;.stacktrace" in the app's files directory (first
 * line the exception type, then the trace) before the previous default handler runs. register hands
 * the files of earlier runs to the sender and deletes them.
 */
public final class ExceptionHandler {

    private static final String TAG = "ExceptionHandler";
    static final String SUFFIX = ".stacktrace";

    private ExceptionHandler() {
    }

    /**
     * @param sendInBackground true to hand earlier traces to the sender on a new thread, false to
     *                         do it on the calling thread
     * @return whether the handler is installed
     */
    public static boolean register(Context context, final StackInfoSender sender, boolean sendInBackground) {
        final File dir = context.getFilesDir();
        final String packageName = context.getPackageName();
        if (dir == null || !(dir.isDirectory() || dir.mkdirs())) {
            Log.e(TAG, "No files directory to keep stack traces in");
            return false;
        }

        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        if (!(current instanceof TraceSaver)) {
            Thread.setDefaultUncaughtExceptionHandler(new TraceSaver(dir, current));
        }

        Runnable submit = new Runnable() {
            @Override
            public void run() {
                submitSaved(dir, sender, packageName);
            }
        };
        if (sendInBackground) {
            new Thread(submit, TAG).start();
        } else {
            submit.run();
        }
        return true;
    }

    private static void submitSaved(File dir, StackInfoSender sender, String packageName) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        List<StackInfo> infos = new ArrayList<>();
        List<File> read = new ArrayList<>();
        for (File file : files) {
            if (!file.getName().endsWith(SUFFIX)) {
                continue;
            }
            try {
                String[] lines = readText(file).split("\n");
                if (lines.length > 1) {
                    infos.add(new StackInfo(lines[0], Arrays.copyOfRange(lines, 1, lines.length)));
                }
                read.add(file);
            } catch (IOException e) {
                Log.e(TAG, "Unable to read " + file, e);
            }
        }
        if (!infos.isEmpty()) {
            sender.submitStackInfos(infos, packageName);
        }
        for (File file : read) {
            if (!file.delete()) {
                Log.w(TAG, "Unable to delete " + file);
            }
        }
    }

    private static String readText(File file) throws IOException {
        StringBuilder text = new StringBuilder();
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                text.append(buffer, 0, n);
            }
        }
        return text.toString();
    }

    private static final class TraceSaver implements Thread.UncaughtExceptionHandler {
        private final File dir;
        private final Thread.UncaughtExceptionHandler previous;

        TraceSaver(File dir, Thread.UncaughtExceptionHandler previous) {
            this.dir = dir;
            this.previous = previous;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable ex) {
            StringWriter trace = new StringWriter();
            ex.printStackTrace(new PrintWriter(trace));
            File file = new File(dir, System.currentTimeMillis() + "-" + thread.getId() + SUFFIX);
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
                writer.write(ex.getClass().getName());
                writer.write('\n');
                writer.write(trace.toString().replace("\r\n", "\n"));
            } catch (IOException e) {
                Log.e(TAG, "Unable to save stack trace", e);
            }
            if (previous != null) {
                previous.uncaughtException(thread, ex);
            }
        }
    }
}
