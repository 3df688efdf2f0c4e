/*
 * Lets the user rename or unlink one bulb read from the launching intent. A rename is validated
 * first: the name must not be blank, must be 4 to 15 characters, and the bulb must still be
 * connected through BoltCommunicator. The rename is then scheduled through SceneHelper. It is
 * saved straight to the local database when the bulb has no server id; otherwise it goes to the
 * server first and is saved locally only after a success response. Both successful rename paths
 * post a BulbSelection with false on AppBus and close the screen. Unlinking is handed to the
 * BulbEventHandler presenter, which is attached in onCreate and detached in onDestroy.
 */
package com.evlaria.home;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.evlaria.home.models.Bulb;

import java.util.HashMap;
import java.util.Map;

import unnamed.AndroidUtils;
import unnamed.Alerts;
import unnamed.ApiRequests;
import unnamed.AppBus;
import unnamed.AwsAnalyticsManager;
import unnamed.BoltCommunicator;
import unnamed.BulbEventHandler;
import unnamed.BulbRequest;
import unnamed.BulbSelection;
import unnamed.Callback;
import unnamed.ConfirmDialog;
import unnamed.DatabaseManager;
import unnamed.FlurryEventManager;
import unnamed.SceneHelper;
import unnamed.StateListener;
import unnamed.StringUtils;

/**
 * Screen for renaming or unlinking the single bulb passed in the "com.evlaria.home.bulb" extra. As
 * StateListener it also gets the presenter's progress and error callbacks.
 */
public class BulbDetailActivity extends BaseActivity implements StateListener {
    /**
     * Deserialized from the intent extra. saveName sets the new name on this object before the
     * local save or the server request, and updateOnServer reads the name back from it.
     */
    private Bulb bulb;
    private SceneHelper bulbNameStore;
    private BulbEventHandler presenter;
    private BoltCommunicator boltManager;

    /* Views */
    private EditText nameEditText;
    private Button unlinkButton;
    private TextView serialNumberView;
    private ViewGroup serialNumberBlock;
    private TextView fwNumberView;

    /* Others */
    private String nameInput;

    /**
     * Volley callback for the server rename. Both outcomes dismiss the progress dialog opened by
     * updateOnServer, and only a success writes the bulb to the local database.
     */
    private Callback<BulbRequest> updateListener = new Callback<BulbRequest>() {

        @Override
        public void onResponse(BulbRequest response) {
            handleUpdateResponse(response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            Log.e("BulbDetailsActivity", "Update bulb failed. Error message: " + AndroidUtils.getFriendlyErrorMessage(error));
            Alerts.dismissProgress(BulbDetailActivity.this);
            Alerts.showRequestFailedDialog(BulbDetailActivity.this);
        }

        public void handleUpdateResponse(BulbRequest bulbRequest) {
            Alerts.dismissProgress(BulbDetailActivity.this);
            // A status code of 1000 counts as success. Any other code logs the message, keeps the
            // screen open and shows the failure dialog.
            if (bulbRequest.status.getCode() == 1000) {
                // Update bulb succeeded
                updateLocalBulb();
                // BulbsListActivity reloads its list from the database on this event, so the local
                // save has to come before the post.
                AppBus.INSTANCE.post(new BulbSelection(bulb, false));
                finish();
                Toast.makeText(BulbDetailActivity.this, getString(R.string.bulb_name_change_succeed), Toast.LENGTH_SHORT).show();
            } else {
                // Update bulb failed
                Log.e("BulbDetailsActivity", "Update bulb failed. Message: " + bulbRequest.status.getMessage());
                Alerts.showRequestFailedDialog(BulbDetailActivity.this);
            }
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_bulb);

        // The presenter gets this activity as its StateListener, so onLoading, onLoaded and
        // onError below are driven by it. attach here pairs with detach in onDestroy.
        presenter = new BulbEventHandler(this);
        presenter.attach();
        bulbNameStore = SceneHelper.getInstance();
        boltManager = BoltCommunicator.ensureInstance();
        // The intent must carry an extras bundle; only a missing bulb inside it is handled by the
        // check below.
        bulb = (Bulb) getIntent().getExtras().getSerializable("com.evlaria.home.bulb");
        if (bulb == null) {
            Log.e("BulbDetailsActivity", "no bulb specified.");
            // Returning right after finish keeps the rest of onCreate from using the null bulb.
            finish();
            return;
        }

        Toolbar toolbar = getToolbar();
        toolbar.setNavigationIcon(R.drawable.ic_up);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                onBackPressed();
            }
        });

        nameEditText = (EditText) findViewById(R.id.edit_bulb_name);
        // Shows the name in upper case, falling back to the serial number when the name is blank.
        // Because saveName compares case-sensitively, a stored name of kitchen shows as KITCHEN,
        // and saving the unchanged field sends KITCHEN as a new name.
        nameEditText.setText(StringUtils.isNotBlank(bulb.getName()) ? bulb.getName().toUpperCase() : bulb.getSerialNumber().toUpperCase());
        nameEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the Done action is consumed. It returns true even when validation fails, so
                // the action never falls through to default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    if (validateName()) {
                        saveName();
                    }
                    return true;
                }
                return false;
            }
        });

        unlinkButton = (Button) findViewById(R.id.unlink_bulb);
        unlinkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog's positive button runs unlinkDialogListener, which starts the unlink;
                // the cancel button runs nothing from this class.
                Alerts.showAlertDialog(BulbDetailActivity.this, R.string.confirm_remove_bulb, R.string.action_remove, R.string.action_cancel, unlinkDialogListener);
            }
        });

        serialNumberBlock = (ViewGroup) findViewById(R.id.serial_number_block);
        serialNumberBlock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                copySerialNumber();
                Toast.makeText(BulbDetailActivity.this, R.string.serial_number_copied, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        serialNumberView = (TextView) findViewById(R.id.serial_number);
        serialNumberView.setText(serialNumberText(bulb));

        // Setup bulb firmware number
        fwNumberView = (TextView) findViewById(R.id.fw_number);
        // An empty firmware version shows as UNKNOWN. The same emptiness check decides in
        // updateOnServer whether firmware is sent.
        fwNumberView.setText(StringUtils.isEmpty(bulb.getFwVersion()) ? "UNKNOWN" : bulb.getFwVersion());

        FlurryEventManager.getInstance().logEvent("m_home_bulb_info");
        AwsAnalyticsManager.getInstance().logEvent("m_home_bulb_info");
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Same validate-then-save path as the Done key on the name field.
            case R.id.menu_save:
                if (validateName()) {
                    saveName();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Sets the view for the error status and focus it
     *
     * @return true if validation is successful, false if it is not
     */
    private boolean validateName() {
        boolean cancel = false;
        View focusView = null;
        String errorMessage = "";
        // Kept in a field because saveName reads it afterwards, so saveName must only run after
        // this method has returned true.
        nameInput = nameEditText.getText().toString();

        if (StringUtils.isBlank(nameInput)) {
            errorMessage = getString(R.string.error_field_required);
            focusView = nameEditText;
            cancel = true;
        }

        // Length is only checked when the blank test passed, so one error shows at a time. For
        // example, ABC (3 characters) fails, LAMP (4) passes, and a 16-character name fails.
        if (!cancel && (nameInput.length() < 4 || nameInput.length() > 15)) {
            errorMessage = getString(R.string.bulb_name_valid_hint);
            focusView = nameEditText;
            cancel = true;
        }

        if (!cancel) {
            // Stale entries are dropped first so that only a bulb still connected passes. A
            // disconnected bulb blocks the rename with an error on the name field.
            boltManager.removeDisconnected();
            if (boltManager.getConnectedDevice(bulb.getSerialNumber()) == null) {
                errorMessage = getString(R.string.alert_bolt_disconnected);
                focusView = nameEditText;
                cancel = true;
            }
        }
        if (cancel) {
            // There was an error; focus the form field with the error.
            nameEditText.setError(errorMessage);
            // focusView is non-null here because every branch that sets cancel also sets it.
            focusView.requestFocus();
        } else {
            AndroidUtils.hideKeyboard(BulbDetailActivity.this);
        }
        return !cancel;
    }

    private void saveName() {
        // An exact, case-sensitive match with the stored name only shows a toast. Otherwise the
        // rename is scheduled by serial number before the bulb object takes the new name.
        if (!nameInput.equals(bulb.getName())) {
            bulbNameStore.scheduleBulbRename(bulb.getSerialNumber(), nameInput);
            bulb.setName(nameInput);
            // A blank server id means the bulb exists only locally, so it is saved and the screen
            // closes at once. Otherwise the local save waits for updateListener.
            if (StringUtils.isBlank(bulb.getServerId())) {
                // Update locally
                updateLocalBulb();
                AppBus.INSTANCE.post(new BulbSelection(bulb, false));
                finish();
                Toast.makeText(BulbDetailActivity.this, getString(R.string.bulb_name_change_succeed), Toast.LENGTH_SHORT).show();
            } else {
                // Update bulb name on server
                updateOnServer();
            }
        } else {
            Alerts.showToast(BulbDetailActivity.this, R.string.alert_value_not_changed);
        }
    }

    private void updateLocalBulb() {
        DatabaseManager.getInstance().save(bulb);
    }

    private void updateOnServer() {
        // The progress dialog opened here is dismissed by updateListener on both success and
        // error.
        Alerts.showProgressResource(this, R.string.loading);
        Map<String, Object> params = new HashMap<>();
        params.put("id", bulb.getServerId());
        params.put("name", bulb.getName());
        // The request always carries id and name; firmware is added only when it is non-empty.
        if (StringUtils.isNotEmpty(bulb.getFwVersion())) {
            params.put("firmware", bulb.getFwVersion());
        }
        ApiRequests.HomeRequests.updateBulb(params, updateListener);
    }

    private void unlinkBulb() {
        // Unlinking is delegated to the presenter. Its progress shows through onLoading and
        // onLoaded, and its error path closes the screen via onError.
        presenter.refreshBulb(bulb);
    }

    private void copySerialNumber() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("text", serialNumberText(bulb));
        clipboard.setPrimaryClip(clip);
    }

    private String serialNumberText(Bulb bulb) {
        return bulb.getSerialNumber();
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Detaching ends the presenter's callbacks into this activity, pairing the attach in
        // onCreate.
        presenter.detach();
    }

    ConfirmDialog.ButtonCallback unlinkDialogListener = new ConfirmDialog.ButtonCallback() {
        @Override public void onPositive(ConfirmDialog dialog) {
            unlinkBulb();
        }
    };

    @Override public void onLoading() {
        Alerts.showProgressResource(BulbDetailActivity.this, R.string.loading);
    }

    @Override public void onLoaded() {
        Alerts.dismissProgress(BulbDetailActivity.this);
    }

    /**
     * Posts the BulbSelection with true, unlike the rename paths, which post false, and then
     * closes the screen.
     */
    @Override public void onError() {
        AppBus.INSTANCE.post(new BulbSelection(bulb, true));
        finish();
    }
}
