/*
 * Sends every message to two places: the Logger2 singleton and Android's Log. debug goes to
 * Logger2.debug, info to logNotice, warning to logWarning and error to logError.
 */
package unnamed;

import android.util.Log;

public class AppLogger {
  public static void debug(String tag, String message) {
    Logger2 logger = Logger2.getInstance();
    logger.debug(tag, message);
    Log.d(tag, message);
  }

  /**
   * The two-argument forms pass a null object, and the three-argument forms turn that null into an
   * empty suffix.
   */
  public static void info(String tag, String message) {
    AppLogger.info(tag, message, null);
  }

  public static void warning(String tag, String message) {
    AppLogger.warning(tag, message, null);
  }

  public static void error(String tag, String message) {
    AppLogger.error(tag, message, null);
  }

  public static void info(String tag, String message, Object obj) {
    Logger2.getInstance().logNotice(tag, message, obj);
    // Android Log gets the message and the object's text joined with no separator, so "Saved" with
    // 5 prints "Saved5".
    Log.i(tag, message + (obj == null? "":obj.toString()));
  }

  public static void warning(String tag, String message, Object obj) {
    Logger2.getInstance().logWarning(tag, message, obj);
    Log.w(tag, message + (obj == null? "":obj.toString()));
  }

  public static void error(String tag, String message, Object obj) {
    Logger2.getInstance().logError(tag, message, obj);
    Log.e(tag, message + (obj == null? "":obj.toString()));
  }
}
