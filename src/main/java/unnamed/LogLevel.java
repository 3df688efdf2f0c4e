/*
 * Names four log levels and maps each to the lower-case string that getName returns, for example
 * WARNING gives "warning".
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;

public enum LogLevel {
  DEBUG, NOTICE, WARNING, FATAL;

  private static Map<LogLevel, String> nameMap = new HashMap<LogLevel, String>();
  static {
    nameMap.put(DEBUG, "debug");
    nameMap.put(NOTICE, "notice");
    nameMap.put(WARNING, "warning");
    nameMap.put(FATAL, "fatal");
  }

  public String getName() {
    return nameMap.get(this);
  }
}
