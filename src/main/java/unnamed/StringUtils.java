/*
 * isBlank is true for null, empty, or all whitespace per Character.isWhitespace; isEmpty is true
 * only for null or length zero, so " " is blank but not empty.
 */
package unnamed;

public class StringUtils {
	public static boolean isBlank(CharSequence str) {
		int strLen;
		if (str == null || (strLen = str.length()) == 0) {
			return true;
		}
		for (int i = 0; i < strLen; i++) {
			if ((Character.isWhitespace(str.charAt(i)) == false)) {
				return false;
			}
		}
		return true;
	}

	public static boolean isNotBlank(CharSequence str) {
		return !isBlank(str);
	}

	public static boolean isEmpty(CharSequence s) {
		if (s == null) {
			return true;
		} else {
			return s.length() == 0;
		}
	}

	public static boolean isNotEmpty(CharSequence s) {
		return !isEmpty(s);
	}
}
