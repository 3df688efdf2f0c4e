/*
 * Immutable bus payload holding the log file, error log file, a string stored as userId and a
 * screenshot file. Any of them may be null.
 */
package unnamed;

import java.io.File;

public class ScreenshotBundle {
    private final File logFile;
    private final File errorLogFile;
    private final String userId;
    private final File screenshotFile;

    public ScreenshotBundle(File logFile, File errorLogFile, String userId, File screenshotFile) {
        this.logFile = logFile;
        this.errorLogFile = errorLogFile;
        this.userId = userId;
        this.screenshotFile = screenshotFile;
    }

    public File getLogFile() {
        return logFile;
    }

    public File getErrorLogFile() {
        return errorLogFile;
    }

    public File getScreenshotFile() {
        return screenshotFile;
    }

    public String getUserId() {
        return userId;
    }
}
