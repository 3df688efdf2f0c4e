/*
 * A labelled debug command that reports success and a message through ResultCallback.
 */
package unnamed;

import android.content.Context;

public interface DebugAction {
  String getLabel();

  void runAction(Context context, ResultCallback resultCallback);

  public interface ResultCallback {
    void onResult(boolean success, String msg);
  }
}
