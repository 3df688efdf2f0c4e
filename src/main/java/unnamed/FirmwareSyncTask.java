package unnamed;

import android.os.Handler;

import com.android.volley.VolleyError;
import com.evlaria.home.models.Firmware;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up the latest firmware of one device model, downloads its image unless it is stored
 * already, checks it against the MD5 checksum and keeps it in the app's files under
 * getImageFileName. The outcome goes to the handler set last: MSG_UP_TO_DATE or MSG_DOWNLOADED
 * when the image is ready, MSG_FAILED otherwise. A start while a run is going only changes the
 * handler.
 */
public abstract class FirmwareSyncTask {
    public static final int MSG_UP_TO_DATE = 0;
    public static final int MSG_FAILED = 2;
    public static final int MSG_DOWNLOADED = 3;

    private Handler handler;
    private boolean running;
    private Firmware firmware;

    protected abstract void lookup(Callback<FirmwareRequest> callback);

    public synchronized void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * The last lookup, or null before the first one answered.
     */
    public synchronized Firmware getFirmware() {
        return firmware;
    }

    public static String getImageFileName(Firmware firmware) {
        return "firmware_" + firmware.getModelNumber() + "_" + firmware.getVersionNumber() + ".bin";
    }

    public synchronized void start() {
        if (running) {
            return;
        }
        running = true;
        lookup(new Callback<FirmwareRequest>() {
            @Override
            public void onResponse(FirmwareRequest response) {
                final Firmware found = response.toFirmware();
                synchronized (FirmwareSyncTask.this) {
                    firmware = found;
                }
                TaskExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        finish(store(found));
                    }
                });
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                finish(MSG_FAILED);
            }
        });
    }

    private int store(Firmware firmware) {
        String fileName = getImageFileName(firmware);
        if (StorageUtils.fileExists(fileName)
                && firmware.getChecksum().equalsIgnoreCase(StorageUtils.md5HexOfBytes(StorageUtils.readFileBytes(fileName)))) {
            return MSG_UP_TO_DATE;
        }
        try {
            byte[] image = download(firmware.getDownloadUrl());
            if (!firmware.getChecksum().equalsIgnoreCase(StorageUtils.md5HexOfBytes(image))) {
                AppLogger.info("FirmwareSync", "checksum mismatch for " + fileName);
                return MSG_FAILED;
            }
            // Written under a temporary name first, so a cut-off write never looks complete.
            FileOutputStream out = StorageUtils.openOutputStream(fileName + ".tmp");
            try {
                out.write(image);
            } finally {
                out.close();
            }
            return StorageUtils.renameFile(fileName + ".tmp", fileName) ? MSG_DOWNLOADED : MSG_FAILED;
        } catch (Exception e) {
            e.printStackTrace();
            return MSG_FAILED;
        }
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    private void finish(int what) {
        Handler target;
        synchronized (this) {
            running = false;
            target = handler;
        }
        if (target != null) {
            target.sendEmptyMessage(what);
        }
    }
}
