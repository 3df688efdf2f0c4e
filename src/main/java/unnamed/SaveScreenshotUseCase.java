/*
 * Gathers feedback material on the background pool: the log file, the database file, a message
 * built from all stored bulbs and, when given, the bitmap saved as a JPEG. Everything is posted in
 * one ScreenshotBundle. Each part fails on its own, so the bundle can carry nulls.
 */
package unnamed;

import android.graphics.Bitmap;

import com.squareup.otto.Bus;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SaveScreenshotUseCase extends AsyncUseCase {
    private Bus bus;

    public SaveScreenshotUseCase(Bus bus) {
        this.bus = bus;
    }

    public void saveScreenshot(final Bitmap bitmap) {
        runInBackground(new Runnable() {
            @Override
            public void run() {
                File logs = null;
                // Each file lookup has its own try block, so a failure leaves only that file null
                // and the other lookup still runs.
                try {
                    Logger2 mlog = Logger2.getInstance();
                    logs = mlog.getLogFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                File errorLogs = null;
                try {
                    Logger2 mlog = Logger2.getInstance();
                    errorLogs = mlog.getDatabaseFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String feedbackMessage = AndroidUtils.buildFeedbackMessage(DatabaseManager.getInstance().getBulbs());

                File file = null;
                // A null bitmap writes nothing and leaves the screenshot file null in the bundle.
                if (bitmap != null) {
                    // The fixed name means each call overwrites the previous screenshot.
                    String currentPath = EvlariaFiles.getAppDir().getPath() + "/screenshot.jpg";
                    file = new File(currentPath);
                    FileOutputStream ostream = null;
                    try {
                        ostream = new FileOutputStream(file);
                        // Compressed as JPEG at quality 90 out of 100.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
                        ostream.flush();
                        ostream.close();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        // Closes the stream here as well, in case an exception skipped the close
                        // in the try block.
                        if (ostream != null) {
                            try {
                                ostream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The file reference is posted even if writing it failed, so receivers may find it
                // missing or incomplete.
                bus.post(new ScreenshotBundle(logs, errorLogs, feedbackMessage, file));
            }
        });
    }
}
