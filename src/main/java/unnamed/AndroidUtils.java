package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.android.volley.VolleyError;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.evlaria.home.R;
import com.evlaria.home.models.Bulb;
import com.evlaria.home.models.User;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class AndroidUtils {

    public static Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).excludeFieldsWithoutExposeAnnotation().create();
    public static Random random = new Random();
    public static int whiteColor = Color.parseColor("#FFFFFF");

    public static int nextRandomInt() {
        return random.nextInt();
    }

    public static int getActionBarHeight(Context context) {
        TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(
                new int[]{android.R.attr.actionBarSize}
        );
        int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
        styledAttributes.recycle();
        return actionBarHeight;
    }

    // TODO The hard-coded resource name "status_bar_height" is risky.
    // If it changes, this code will fail silently and won't throw an exception.
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }

        return result;
    }

    public static String getFriendlyErrorMessage(VolleyError error) {
        ApiError e = (ApiError) error;
        String message = "We meet some problems. Please try again later.";
        return message;
    }

    public static String getErrorMessage(VolleyError error) {
        ApiError e = (ApiError) error;
        String result = e.errorMessage != null ? e.errorMessage.getMessage() : "internal error";
        if (StringUtils.isBlank(result)) {
            result = "internal error";
        }
        return result;
    }

    public static void moveCursorToEnd(EditText editText) {
        editText.setSelection(editText.getText().length());
    }

    public static void hideKeyboard(Activity activity) {
        if (activity == null) {
            return;
        }
        View view = activity.getCurrentFocus();
        if (view != null) {
            IBinder binder = view.getWindowToken();
            InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Activity.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(binder, 0);
            }
        }
    }


    public static void setSoftInputVisible(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    public static int dpToPx(float dp, Resources resources) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                resources.getDisplayMetrics()
        );
    }

    public static int getAbsoluteTop(View view) {
        if (view.getId() == android.R.id.content)
            return view.getTop(); // Top is relative to our parent's view port, which is content view at a minimum
        else
            return view.getTop() + getAbsoluteTop((View) view.getParent());
    }

    public static int getAbsoluteLeft(View view) {
        if (view.getId() == android.R.id.content)
            return view.getLeft(); // Left is relative to our parent's view port, which is content view at a minimum
        else
            return view.getLeft() + getAbsoluteLeft((View) view.getParent());
    }

    public static Spannable replacePlaceholdersWithSpans(String text, String[] replacements, Object[] spans) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);

        for (int i = 0; TextUtils.indexOf(spannable, "%s") >= 0; i++) {
            int start = android.text.TextUtils.indexOf(spannable, "%s");
            spannable.replace(start, start + "%s".length(), replacements[i]);

            if (spans != null) {
                for (Object span : spans) {
                    Object s = span instanceof CharacterStyle ? CharacterStyle.wrap((CharacterStyle) span) : span;
                    spannable.setSpan(s, start, start + replacements[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }

        return spannable;
    }

    public static String stripNullChars(String in) {
        return StringUtils.isNotBlank(in) ? in.replaceAll("\u0000", "") : in;
    }

    private static Context locationContext;
    private static ConfirmDialog.ButtonCallback locationDialogCallback = new ConfirmDialog.ButtonCallback() {
        @Override
        public void onPositive(ConfirmDialog dialog) {
            super.onPositive(dialog);
            if (locationContext != null) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                locationContext.startActivity(intent);
            }
            locationContext = null;
        }

        @Override
        public void onNegative(ConfirmDialog dialog) {
            super.onNegative(dialog);
            locationContext = null;
        }
    };

    public static boolean checkBluetoothEnabled(Context context) {
        boolean result = true;
        if (BluetoothAdapter.getDefaultAdapter() != null && BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            result = result && ensureLocationEnabled(context);
        } else {
            context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
            result = false;
        }


        return result;
    }

    @TargetApi(22)
    public static boolean ensureLocationEnabled(Context context) {
        boolean result = true;
        if (Build.VERSION.SDK_INT > 22) {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationContext = context;
                Alerts.showAlertDialog(context, R.string.need_gps, R.string.action_yes, R.string.action_no, locationDialogCallback);
                result = false;
            }
        }
        return result;
    }

    public static void restartBluetooth(Context context) {
        boolean isBT_enable;
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        isBT_enable = bluetoothAdapter != null && bluetoothAdapter.isEnabled();

        if (isBT_enable) {
            bluetoothAdapter.disable();
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        } else {
            context.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
        }
    }

    public static void openUrl2(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        context.startActivity(intent);
    }

    public static String buildFeedbackMessage(List<Bulb> bulbs) {
        StringBuilder boltBuilder = new StringBuilder();
        boltBuilder.append("bolts:");
        if (CollectionUtils.isNotEmpty(bulbs)) {
            boltBuilder.append("\n");
            for (Bulb b : bulbs) {
                boltBuilder.append(b.getSerialNumber()).append("-").append(StringUtils.isBlank(b.getFwVersion()) ? "unknown" : b.getFwVersion()).append("\n");
            }
        }
        User currentUser = User.currentUser;
        return String.format("\n\n_____________\nEmail: %s\nDevice name: %s\nSystem name: Android\nSystem version: %s\nModel: %s\nVer. %s\n",
            currentUser == null ? "unknown" : currentUser.getEmail(),
            VersionChecker.manufacturer,
            VersionChecker.releaseVersion,
            VersionChecker.deviceModel,
            AppConfig.appVersion) + boltBuilder.toString();
    }

    public static boolean isReverseOf(String mac, String reversedMac) {
        if (StringUtils.isBlank(mac)) {
            return false;
        }
        String reverse = "";
        for (int i = mac.length() - 1; i>=0; i-- ) {
            reverse += mac.charAt(i);
        }
        return reverse.equals(reversedMac);
    }

    public static String reverseColonSeparated(String mac) {
        List<String> macAsList = Arrays.asList(mac.split(":"));
        Collections.reverse(macAsList);
        StringBuffer strBuilder = new StringBuffer();
        for(Iterator iter = macAsList.iterator(); iter.hasNext(); ) {
            strBuilder.append((String) iter.next() + ":");
        }
        String str = strBuilder.substring(0,strBuilder.length() - 1);
        return str;
    }
}
