/*
 * Returns the MD5 of the string's default-charset bytes as 32 uppercase hex digits, or null when
 * MD5 is unavailable.
 */
package unnamed;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Md5Util {

    public static String md5Hex(String params) {
        String reStr = null;
        try {
            java.security.MessageDigest md5 = java.security.MessageDigest
                    .getInstance("MD5");
            md5.update(params.getBytes());
            byte b[] = md5.digest();
            int i;
            StringBuffer buf = new StringBuffer("");
            for (int offset = 0; offset < b.length; offset++) {
                // Bytes are signed, so adding 256 maps -1 to 255 ("ff"), and values below 16 get a
                // leading zero, so 10 becomes "0a".
                i = b[offset];
                if (i < 0)
                    i += 256;
                if (i < 16)
                    buf.append("0");
                buf.append(Integer.toHexString(i));
            }
            reStr = buf.toString().toUpperCase(Locale.getDefault());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return reStr;
    }
}
