/*
 * Debug screen that adds one button per DebugAction and reports each run in an on-screen log. It
 * also has controls that pass a lightshow count to DelayUtil.setDelay. Each button click clears
 * the log, runs its action, and appends the outcome with the elapsed time.
 */
package unnamed;

import android.app.Fragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evlaria.home.R;

public class DebugActionRunnerFragment extends Fragment {
  private EditText timesInput;
  private Button lightshowButton;
  private TextView logArea;
  private int lightshowTimes;
  private LinearLayout customLightshowLayout;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_debug_action_runner, null);
    logArea = (TextView) root.findViewById(R.id.logArea);
    ViewGroup buttonContainer = (ViewGroup) root.findViewById(R.id.debug_action_list);

    buttonContainer.addView(createActionButton(new FakeBulbAction()));
    setupLightshowControls(buttonContainer);
    return root;
  }

  protected View createActionButton(final DebugAction action) {
    Button button = new Button(getActivity());
    button.setText(action.getLabel());

    button.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        // The start time is captured per click and closed over by the callback. The logged time
        // therefore covers the whole run, up to the moment the action reports back.
        final long start = System.currentTimeMillis();
        logArea.setText("");
        action.runAction(v.getContext(), new DebugAction.ResultCallback() {
          @Override
          public void onResult(boolean success, String msg) {
            appendLog(System.currentTimeMillis() - start, (success ? "[OK] " : "[FAIL] ") + msg);
          }
        });
      }
    });
    return button;
  }

  /**
   * The lightshow views are looked up under the view passed in, so debug_custom_lightshow must sit
   * inside debug_action_list.
   */
  protected void setupLightshowControls(View debugMenuLayout) {
    customLightshowLayout = (LinearLayout) debugMenuLayout.findViewById(R.id.debug_custom_lightshow);
    timesInput = ((EditText) customLightshowLayout.findViewById(R.id.debug_et_times));
    lightshowButton = (Button) customLightshowLayout.findViewById(R.id.debug_btn_custom_lightshow);
    lightshowButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Empty input means 20. Non-numeric input ends the click without calling setDelay. Values
        // from 60 up are capped: typing 75 gives 60, while typing 30 stays 30.
        if (timesInput.getText().length() != 0) {
          try {
            lightshowTimes = Integer.parseInt(timesInput.getText().toString());
          } catch (NumberFormatException e) {
            return;
          }
        } else {
          lightshowTimes = 20;
        }
        if (lightshowTimes >= 60) lightshowTimes = 60;
        DelayUtil.setDelay(lightshowTimes);
      }
    });
  }

  protected void appendLog(long time, String message) {
    // Produces lines such as "[120ms] [OK] message", written both to logcat and to the log view.
    final String msg = "[" + time + "ms] " + message;
    Log.d("DebugActionRunnerFragment", msg);
    logArea.append(msg + "\n");
  }
}
