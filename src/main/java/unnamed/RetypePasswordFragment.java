/*
 * Step of a password reset flow where the user types a new password twice, and it is sent to the
 * server with a reset token. Next is enabled while both fields are non-empty. submit validates
 * both fields, checks that they match, calls resetPassword and shows loading. On success the email
 * is stored, the fields are cleared, and ResetPasswordActivity moves to step 3; on failure a
 * dialog shows the error. saveState and restoreState copy fields, email and token through
 * preferences.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.evlaria.home.BaseActivity;
import com.evlaria.home.R;
import com.evlaria.home.ResetPasswordActivity;

public class RetypePasswordFragment extends BaseFragment {

  private EditText passwordInput;
  private EditText confirmPasswordInput;
  private TextView messageView;
  private String email;
  private String token;
  private PreferencesManager preferences;
  private TextView nextButton;

  public static RetypePasswordFragment newInstance(String email, String token) {
    RetypePasswordFragment f = new RetypePasswordFragment();
    f.email = email;
    f.token = token;
    return f;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    preferences = PreferencesManager.getInstance();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_sign_in_retype_password_layout, null, false);
    passwordInput = (EditText) view.findViewById(R.id.password);
    confirmPasswordInput = (EditText) view.findViewById(R.id.confirm_pwd_edit);
    // The keyboard's Go action in the confirmation field submits, the same as tapping Next.
    confirmPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;
        if (actionId == EditorInfo.IME_ACTION_GO) {
          int viewId = v.getId();
          if (viewId == R.id.confirm_pwd_edit) {
            handled = true;
            submit();
          }
        }
        return handled;
      }
    });
    passwordInput.addTextChangedListener(textWatcher);
    confirmPasswordInput.addTextChangedListener(textWatcher);
    messageView = (TextView) view.findViewById(R.id.sign_in_message_tv);
    nextButton = (TextView) view.findViewById(R.id.next);
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submit();
      }
    });

    return view;
  }

  @Override
  public void onResume() {
    super.onResume();

    // The keyboard is shown only if the password field took focus, and the host must be a
    // BaseActivity.
    if (passwordInput.requestFocus()) {
      ((BaseActivity) getActivity()).showKeyboard();
    }
  }

  @Override
  public void onPause() {
    // Re-enables Next whatever the fields hold. updateNextButton recomputes it on the next text
    // change or restore.
    setNextEnabled(true);
    super.onPause();
  }

  public void setEmail(String email) {
    this.email = email;
    // The prompt is followed by the email wrapped in strong tags, which Html.fromHtml renders in
    // bold. It needs messageView, so it works only after onCreateView.
    messageView.setText(Html.fromHtml(getStringById(R.string.sign_in_enter_new_password_msg) + " " + formatEmail(email)));
  }

  @Override
  @SuppressLint("DefaultLocale")
  public void submit() {
    // Old errors are cleared first so only this attempt's error shows.
    confirmPasswordInput.setError(null);
    passwordInput.setError(null);
    String newPassword = passwordInput.getText().toString();
    String confirmPassword = confirmPasswordInput.getText().toString();
    boolean isPasswordValid = InputValidator.isValidPassword(newPassword);
    boolean isConfirmPasswordValid = InputValidator.isValidPassword(confirmPassword);
    if (isPasswordValid && isConfirmPasswordValid) {
      // A mismatch flags the confirmation field and moves focus there instead of sending the
      // request.
      if (newPassword.equals(confirmPassword)) {
        ApiRequests.account.resetPassword(newPassword, confirmPassword, token, resetListener);
        showLoading();
      } else {
        confirmPasswordInput.setError(getString(R.string.error_confirm_password));
        confirmPasswordInput.requestFocus();
      }
    } else {
      // When both fields are invalid, only the password field gets the error. A valid password
      // with an invalid confirmation marks the confirmation field.
      if (!isPasswordValid) {
        passwordInput.setError(getString(R.string.error_invalid_password));
      } else {
        confirmPasswordInput.setError(getString(R.string.error_invalid_password));
      }
    }
  }

  private String getStringById(int resid) {
    return getResources().getString(resid);
  }

  protected void proceedToNext() {
    // The email is stored before reset() clears it, so this order must stay. The host must be a
    // ResetPasswordActivity.
    preferences.putString("sign_in_email", email);
    reset();
    ((ResetPasswordActivity)getActivity()).setStep(3);
  }

  private Callback<ResetPasswordRequest> resetListener = new Callback<ResetPasswordRequest>() {
    @Override
    public void onResponse(ResetPasswordRequest response) {
      handleResponse(response);
    }

    public void handleResponse(ResetPasswordRequest response) {
      hideLoading();
      proceedToNext();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
      // The raw error goes to the log, while the user sees the friendly text in a dialog.
      Log.w("ResetPasswordActivity", AndroidUtils.getErrorMessage(error));
      hideLoading();
      Alerts.showMessageDialog(getActivity(), R.string.alert_oops, AndroidUtils.getFriendlyErrorMessage(error));
    }
  };

  private CharSequence formatEmail(String email){
    return "<strong>" + email + "</strong>";
  }

  protected void updateNextButton() {
    // The null checks cover calls made before onCreateView has bound the fields.
    if (passwordInput != null && confirmPasswordInput != null) {
      setNextEnabled(!TextUtils.isEmpty(passwordInput.getText()) && !TextUtils.isEmpty(confirmPasswordInput.getText()));
    }
  }

  private void setNextEnabled(boolean enabled) {
    nextButton.setEnabled(enabled);
  }

  @Override
  public void saveState() {
    String password = passwordInput.getText().toString();
    String confirmPassword = confirmPasswordInput.getText().toString();
    preferences.putString("change_password_new_password", password);
    preferences.putString("change_password_confirm_new_password", confirmPassword);
    preferences.putString("change_password_email", email);
    preferences.putString("change_password_token", token);
  }

  @Override
  public void restoreState() {
    String password = preferences.getString("change_password_new_password", "");
    String confirmPassword = preferences.getString("change_password_confirm_new_password", "");
    // setEmail also rewrites the prompt, and setText fires the text watcher. updateNextButton is
    // still called at the end so Next reflects the restored values.
    setEmail(preferences.getString("change_password_email", ""));
    token = preferences.getString("change_password_token", "");

    passwordInput.setText(password);
    confirmPasswordInput.setText(confirmPassword);
    // Puts the cursor after the restored password.
    passwordInput.setSelection(password == null ? 0 : password.length());
    updateNextButton();
  }

  @Override
  public void reset() {
    // Values written by saveState stay in preferences.
    email = null;
    token = null;
    passwordInput.setText("");
    confirmPasswordInput.setText("");
  }

  TextWatcher textWatcher = new TextWatcher() {
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
      updateNextButton();
    }
  };
}
