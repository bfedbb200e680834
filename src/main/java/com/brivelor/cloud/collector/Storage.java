/*
 * Gives file locations inside the app's private "collector" directory and performs line-based file
 * operations on them. Records are appended one per line with writeLine and read back in order with
 * readLines. After an upload, removeLineFromFile drops the first N lines, so the file works as a
 * queue with its oldest lines first. I/O errors are logged or ignored; none are thrown to the
 * caller.
 */
package com.brivelor.cloud.collector;

import android.content.Context;

import com.brivelor.cloud.util.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Storage {

    private static final String FILE_DIRECTORY = "collector";
    private static final String LOG_RELATIVE_FILE_PATH_CUSTOM = "custom.txt";
    private static final String LOG_RELATIVE_FILE_PATH_USAGE_TIME = "usage.txt";
    private static final String LOG_RELATIVE_FILE_PATH_HEART_BEAT = "log.txt";
    private static final String LOG_RELATIVE_FILE_PATH_CONTENT = "content.txt";
    private static final String LOG_RELATIVE_FILE_PATH_APP = "app.txt";
    private static final String LOG_RELATIVE_FILE_PATH_UPTIME = "uptime.txt";

    /**
     * Each getter builds a path under the directory from getDir, which Android creates if it is
     * missing; the files themselves are not created here.
     */
    public static File getCustomEventLog(final Context context) {
        return new File(
                context.getDir(FILE_DIRECTORY, Context.MODE_PRIVATE),
                LOG_RELATIVE_FILE_PATH_CUSTOM);
    }

    public static File getContentLog(final Context context) {
        return new File(
                context.getDir(FILE_DIRECTORY, Context.MODE_PRIVATE),
                LOG_RELATIVE_FILE_PATH_CONTENT);
    }

    public static File getUptimeLog(final Context context) {
        return new File(
                context.getDir(FILE_DIRECTORY, Context.MODE_PRIVATE),
                LOG_RELATIVE_FILE_PATH_UPTIME);
    }

    public static File getAppLog(final Context context) {
        return new File(
                context.getDir(FILE_DIRECTORY, Context.MODE_PRIVATE),
                LOG_RELATIVE_FILE_PATH_APP);
    }

    public static File getUsageLog(final Context context) {
        return new File(
                context.getDir(FILE_DIRECTORY, Context.MODE_PRIVATE),
                LOG_RELATIVE_FILE_PATH_USAGE_TIME);
    }

    public static File getLogFolder(final Context context) {
        return context.getDir(FILE_DIRECTORY, Context.MODE_PRIVATE);
    }

    /**
     * Never returns null: a missing or unreadable file yields an empty list, or the lines read
     * before the error.
     */
    public static List<String> readLines(File file) {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        List<String> lines = new ArrayList<>();
        try {
            fileReader = new FileReader(file);
            bufferedReader = new BufferedReader(fileReader);
            String line = bufferedReader.readLine();
            while (line != null) {
                lines.add(line);
                line = bufferedReader.readLine();
            }
        } catch (Exception e) {
            // ignore
        } finally {
            try {
                if (bufferedReader != null) {
                    bufferedReader.close();
                }
                if (fileReader != null) {
                    fileReader.close();
                }
            } catch (IOException e) { // ignore
            }
        }
        return lines;
    }

    public static void removeLineFromFile(File originalFile, int linesToRemove) {
        try {
            File tempFile = new File(originalFile.getAbsolutePath() + ".tmp");
            // Clears a temp file left by an earlier failed run so the copy starts empty.
            if (tempFile.exists()) {
                tempFile.delete();
            }
            if (tempFile.createNewFile()) {
                FileWriter fw = new FileWriter(tempFile, true);
                BufferedWriter writer = new BufferedWriter(fw);
                // A missing original throws FileNotFoundException here, which is logged, and the
                // empty temp file stays behind.
                BufferedReader reader = new BufferedReader(new FileReader(originalFile));

                int lineCount = 0;
                String nextLine;
                while ((nextLine = reader.readLine()) != null) {
                    if (++lineCount <= linesToRemove) {
                        // skip the first lines
                        continue;
                    }
                    writer.append(nextLine);
                    writer.newLine();
                }

                reader.close();
                writer.close();
                fw.close();

                // If the original cannot be deleted, the rename is skipped and both files remain.
                if (!originalFile.delete()) {
                    Utils.logError("Could not delete original file.", null);
                    return;
                }

                if (!tempFile.renameTo(originalFile)) {
                    Utils.logError("Could not rename file", null);
                }
            }
        } catch (FileNotFoundException ex) {
            Utils.logError("removeLineFromFile|FileNotFoundException", ex);
        } catch (IOException ex) {
            Utils.logError("removeLineFromFile|IOException", ex);
        }
    }

    /**
     * Appends one line, creating the file first if needed. Open and write errors are ignored, so
     * the line can be silently lost.
     */
    public static void writeLine(File file, String line) {
        FileWriter fileWriter = null;
        BufferedWriter writer = null;
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
            fileWriter = new FileWriter(file, true);
            writer = new BufferedWriter(fileWriter);

            writer.write(line);
            writer.newLine();
            Utils.logDebug("Storage.writeLine: " + line);

            // Flushes before close so the line is written out while still inside the try block.
            writer.flush();
        } catch (FileNotFoundException e) {
            // ignore
        } catch (IOException e) {
            // ignore
        } finally {
            try {
                if (writer != null) {
                    writer.close();
                }
                if (fileWriter != null) {
                    fileWriter.close();
                }
            } catch (Exception e) {/* ignore*/ }
        }
    }
}
