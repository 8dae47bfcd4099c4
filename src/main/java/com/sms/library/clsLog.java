package com.sms.library;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * Appends texts to a log file of the app, in its external files directory (or its internal files
 * directory when no external storage is available). Errors while writing are only printed, so
 * logging never breaks the caller.
 */
public class clsLog {

    public void appendLog(String text, String fileName, Context context) {
        try {
            File directorio = context.getExternalFilesDir(null);
            if (directorio == null)
                directorio = context.getFilesDir();
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(directorio, fileName), true), StandardCharsets.UTF_8)) {
                writer.write(text);
                writer.write("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
