/*
 * Gzips a file into a sibling file and streams the bytes through copyGzip in 1024-byte chunks.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

public class GzipUtil {
    public static File compressFile(File file) throws IOException {
        return compressFile(file, false);
    }

    /**
     * The output path is the source path plus ".gz", so "app.log" becomes "app.log.gz", replacing
     * any existing file. The nested finally blocks close both streams even when compression
     * throws, and the source is deleted only after the output has been written.
     */
    public static File compressFile(File file, boolean deleteSource) throws IOException {
        File compressedFile = new File(file.getPath() + ".gz");
        FileInputStream fis = new FileInputStream(file);
        try {
            FileOutputStream fos = new FileOutputStream(compressedFile);
            try {
                copyGzip(fis, fos);
                fos.flush();
            } finally {
                fos.close();
            }
        } finally {
            fis.close();
        }
        if (deleteSource) {
            file.delete();
        }
        return compressedFile;
    }

    /**
     * Closing the gzip stream also closes the stream passed in, so callers cannot write to it
     * afterwards.
     */
    public static void copyGzip(InputStream inputStream, OutputStream outputStream) throws IOException {
        GZIPOutputStream gzipOutputStream = new GZIPOutputStream(outputStream);
        byte[] buffer = new byte[1024];
        int read;
        while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
            gzipOutputStream.write(buffer, 0, read);
        }
        gzipOutputStream.finish();
        gzipOutputStream.flush();
        gzipOutputStream.close();
    }
}
