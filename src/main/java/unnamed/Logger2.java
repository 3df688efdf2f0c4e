/*
 * A process-wide logger that turns tagged messages into LogEntry records and appends them as JSON
 * lines from a background executor. The first non-debug entry opens the log file. Opening sets
 * both a buffered writer and a PrintStream over one shared file stream, so JSON lines and
 * exception stack traces land in the same file. closeLogFile releases both, and the next entry
 * reopens them. getLogFile and getDatabaseFile return files produced by GzipUtil.compressFile for
 * export.
 */
package unnamed;

import com.evlaria.home.core.HomeApplication;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Writes non-debug entries to evlaria_home.log in the app directory, one JSON object per line, via
 * the task executor.
 */
public class Logger2 {

    /**
     * Created once by getInstance using double-checked locking.
     */
    private static Logger2 instance;

    private BufferedWriter writer;

    private PrintStream errorStream;

    /**
     * Each thread gets its own formatter, since SimpleDateFormat keeps mutable state and cannot be
     * shared across threads. It formats in GMT with US day and month names, and its pattern ends
     * with a space.
     */
    protected ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            return createDateFormat();
        }

        protected SimpleDateFormat createDateFormat() {
            SimpleDateFormat formatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
            return formatter;
        }
    };

    private TaskExecutor executor = TaskExecutor.getInstance();

    private Logger2() {
    }

    public static Logger2 getInstance() {
        if (instance == null) {
            synchronized (Logger2.class) {
                if (instance == null) {
                    instance = new Logger2();
                }
            }
        }
        return instance;
    }


    /**
     * Debug entries are queued but then dropped in writeEntry, so nothing reaches the file.
     */
    public void debug(String tag, String message) {
        logDebug(tag, message, null);
    }

    public void logDebug(String tag, String message, Object logValue) {
        writeEntry(LogLevel.DEBUG, tag, message, logValue);
    }

    public void logNotice(String tag, String message, Object logValue) {
        writeEntry(LogLevel.NOTICE, tag, message, logValue);
    }

    public void logWarning(String tag, String message, Object logValue) {
        writeEntry(LogLevel.WARNING, tag, message, logValue);
    }

    public void logError(String tag, String message, Object logValue) {
        // While the file is open, an Exception is written as a raw stack trace instead of a JSON
        // line, and no FATAL entry follows. Before the first open, or after closeLogFile, it goes
        // through writeEntry as a FATAL entry, with Gson serializing the exception object.
        if (logValue != null && logValue instanceof Exception && errorStream != null) {
            ((Exception) logValue).printStackTrace(errorStream);
            errorStream.flush();
            return;
        }
        writeEntry(LogLevel.FATAL, tag, message, logValue);
    }

    private void writeEntry(final LogLevel level, final String tag,
                            final String message, final Object logValue) {
        // All file work runs on the shared executor, so callers do not block on disk I/O.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                if (level != LogLevel.DEBUG) {
                    // If opening fails, writer stays null, this entry is lost, and the next entry
                    // tries to open the file again.
                    if (writer == null) {
                        openLogFile();
                    }
                    if (writer != null) {
                        Date now = new Date();
                        String dateStr = TimeUtils.formatDate(now, "yyyy-MM-dd HH:mm:ss.SSS");
                        LogEntry entry = new LogEntry();
                        entry.setLogLevel(level.getName());
                        entry.setLogValue(logValue);
                        entry.setMessage(message);
                        entry.setTag(tag);
                        entry.setTimestamp(now.getTime());
                        entry.setTime(dateStr);
                        try {
                            String entryString = AndroidUtils.gson.toJson(entry);
                            writer.write(entryString);
                            writer.newLine();
                            // Flushing after every line keeps the file current even if the process
                            // ends before closeLogFile.
                            writer.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    public void openLogFile() {
        // Repeated calls keep the existing writer and stream.
        if (writer == null) {
            File appDir = EvlariaFiles.getAppDir();
            File logFile = new File(appDir, "evlaria_home.log");
            long fileSize = 0;
            FileInputStream inputStream = null;
            try {
                // available() on a fresh stream serves as the file size. A missing file throws, is
                // printed, and leaves the size at 0.
                inputStream = new FileInputStream(logFile);
                fileSize = inputStream.available();
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            try {
                // Appends while the file is at most 1 MiB (1048576 bytes) and otherwise truncates
                // it. A missing or empty file is appended to (and created), while a 2 MB file is
                // emptied and started over.
                FileOutputStream fos = new FileOutputStream(logFile, fileSize <= 1 * 1024 * 1024);
                // errorStream and writer wrap the same FileOutputStream, so stack traces from
                // logError are interleaved with the JSON lines.
                errorStream = new PrintStream(fos);
                OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fos);
                writer = new BufferedWriter(outputStreamWriter);
            } catch (FileNotFoundException ex) {
                ex.printStackTrace();
            }
        }
    }

    public void closeLogFile() {
        try {
            if (writer != null) {
                // Closing the writer also closes the shared file stream. Both fields are reset to
                // null so the next entry reopens the file.
                writer.close();
                writer = null;
            }
            if (errorStream != null) {
                errorStream.close();
                errorStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public File getLogFile() throws IOException {
        File rootDir = EvlariaFiles.getAppDir();
        File logFile = new File(rootDir, "evlaria_home.log");
        if (logFile.exists()) {
            // Returns the compressed log, or null when no log file exists yet.
            logFile = GzipUtil.compressFile(logFile);
        } else {
            logFile = null;
        }
        return logFile;
    }

    /**
     * Null when DatabaseHelper reports no database. Otherwise evlaria_home_db.db in the app
     * directory is passed through GzipUtil.compressFile.
     */
    public File getDatabaseFile() throws IOException {
        File dbFile = null;
        if (DatabaseHelper.backupDatabase(HomeApplication.getAppContext())) {
            File internalFile = EvlariaFiles.getAppDir();
            dbFile = new File(internalFile, "evlaria_home_db.db");
            dbFile = GzipUtil.compressFile(dbFile);
        }
        return dbFile;
    }
}
