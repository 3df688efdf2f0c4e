/*
 * Wraps file operations on the app's private internal files directory, reached through the
 * application context. Callers pass bare file names, not paths.
 */
package unnamed;

import android.content.Context;

import com.evlaria.home.core.HomeApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StorageUtils {
    public static Context getAppContext() {
        return HomeApplication.getAppContext();
    }

    /**
     * MODE_PRIVATE replaces any existing file. Returns null when the file cannot be opened.
     */
    public static FileOutputStream openOutputStream(String filename) {
        FileOutputStream fos = null;
        try {
            fos = getAppContext().openFileOutput(filename, Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            // Do nothing
        }
        return fos;
    }

    /**
     * Sizes the buffer from getFileSize and returns null when the file is missing, empty or
     * unreadable.
     */
    public static byte[] readFileBytes(String filename) {
        try {
            long size = getFileSize(filename);
            if (size > 0) {
                byte[] buffer = new byte[(int) size];
                FileInputStream fis = getAppContext().openFileInput(filename);
                //noinspection ResultOfMethodCallIgnored
                fis.read(buffer);
                fis.close();
                return buffer;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean fileExists(String filename) {
        File file = getAppContext().getFileStreamPath(filename);
        return file.exists();
    }

    /**
     * Returns -1 for a missing path or a non-regular file, so 0 means an existing empty file.
     */
    public static long getFileSize(String filename) {
        File file = getAppContext().getFileStreamPath(filename);
        return (!file.isFile() || !file.exists()) ? -1 : file.length();
    }

    public static boolean deleteFile2(String filename) {
        return getAppContext().deleteFile(filename);
    }

    public static boolean renameFile(String from, String to) {
        return getAppContext().getFileStreamPath(from).renameTo(getAppContext().getFileStreamPath(to));
    }

    /**
     * Returns lowercase hex, unlike Md5Util, and null for null or empty input. Formatting a byte
     * with %02x treats it as unsigned, so -1 becomes "ff".
     */
    public static String md5HexOfBytes(byte[] content) {
        String md5 = null;
        if (content != null && content.length > 0) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] bytes = digest.digest(content);
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    sb.append(String.format("%02x", b));
                }
                md5 = sb.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return md5;
    }
}
