/*
 * Common base for the app's activities. It installs the toolbar as the action bar whenever a
 * layout is set, tracks resumed state and analytics sessions, and listens for Bluetooth on/off
 * broadcasts from onCreate until onDestroy. In onPostCreate it fades in main_content and sets up
 * the navigation drawer only for subclasses whose getTitleIndex is not -1; otherwise the drawer
 * content is removed. Opening and closing the drawer animates the status bar colour and fades any
 * registered fadeViews.
 */
package com.evlaria.home;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.TypeEvaluator;
import android.animation.ValueAnimator;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.facebook.AppEventsLogger;
import com.evlaria.home.ui.widgets.ScrimInsetsScrollView;

import java.util.ArrayList;

import unnamed.Alerts;
import unnamed.AndroidUtils;
import unnamed.AwsAnalyticsManager;
import unnamed.BoltCommunicator;
import unnamed.BulbDragListener;
import unnamed.CheckableStateHelper;
import unnamed.FlurryEventManager;
import unnamed.LogTagUtil;

public abstract class BaseActivity extends AppCompatActivity {

    private static final String TAG = LogTagUtil.buildClassTag(BaseActivity.class);

    /**
     * Indexed by getTitleIndex; each array has one entry, so 0 is the only index a drawer activity
     * can use.
     */
    private static final int[] titleResIds = new int[] {
        R.string.navdrawer_item_all_bulbs,
    };

    private static final int[] subtitleResIds = new int[] {
        R.string.navdrawer_item_subtitle_scenes,
    };

    private static final TypeEvaluator colorEvaluator = new ArgbEvaluator();

    /**
     * Views that slide up and fade out while the status bar is light, and return when it turns
     * dark.
     */
    private ArrayList<View> fadeViews = new ArrayList<View>();

    private DrawerLayout drawerLayout;
    private Toolbar toolbar;

    private boolean drawerOpen = false;
    private int lastState = DrawerLayout.STATE_IDLE;
    private int lastPosition = 0;
    private int pendingState = 0;

    protected ScrimInsetsScrollView navDrawerContent;

    private int primaryDarkColor;
    private int statusBarColor;
    private CheckableStateHelper statusBarTinter;
    /**
     * Starts true, so the first drawer opening, which asks for false, triggers an animation.
     */
    private boolean statusBarDark = true;
    private ObjectAnimator statusBarAnimator;

    protected BoltCommunicator appState;
    protected boolean resumed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resumed = true;
        appState = BoltCommunicator.getInstance();

        // Enable "up" navigation.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        statusBarTinter = CheckableStateHelper.create(this);

        Resources res = getResources();
        primaryDarkColor = res.getColor(R.color.theme_primary_dark);
        this.statusBarColor = primaryDarkColor;
        // Registered here and unregistered in onDestroy, so each activity instance holds its own
        // registration.
        registerReceiver(bluetoothReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * Hands the system's news of Bluetooth switched on or off to onBluetoothStateChanged.
     */
    private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the final on and off states are forwarded; the turning-on and turning-off
            // states are ignored, and changed is always true from this path.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                onBluetoothStateChanged(state == BluetoothAdapter.STATE_ON, true);
            }
        }
    };


    @Override
    protected void onResume() {
        super.onResume();

        AppEventsLogger.activateApp(this);
        AwsAnalyticsManager.getInstance().resumeSession();
        resumed = true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppEventsLogger.deactivateApp(this);
        AwsAnalyticsManager.getInstance().pauseSession();
        resumed = false;
    }

    /**
     * Merges the intent's data URI, stored under "_uri", with all of its extras into a fresh
     * Bundle; a null intent yields an empty bundle.
     */
    public static Bundle argumentsFrom(Intent intent) {
        Bundle arguments = new Bundle();
        if (intent == null) return arguments;

        Uri data = intent.getData();
        if (data != null) {
            arguments.putParcelable("_uri", data);
        }
        if (intent.getExtras() != null) {
            arguments.putAll(intent.getExtras());
        }
        return arguments;
    }

    /**
     * Method implementations should return the index of current activity
     * for the title and subtitle arrays, or -1 if a particular activity type
     * should not show a navigation drawer.
     */
    protected int getTitleIndex() {
        return -1;
    }

    /**
     * Looks up the toolbar right after inflation, so subclasses get a support action bar without
     * an extra call.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        getToolbar();
    }

    /**
     * Caches the first toolbar found; when the layout has none, null is returned and the lookup is
     * repeated on the next call.
     */
    protected Toolbar getToolbar() {
        if (toolbar == null ) {
            toolbar = (Toolbar) findViewById(R.id.toolbar_actionbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        return toolbar;
    }

    /**
     * An open drawer makes the status bar light and anything else makes it dark.
     */
    protected void updateScrimForDrawer(boolean isOpening, boolean isTransition) {
        drawerOpen = isOpening;
        if (drawerOpen && isOpening) {
            setStatusBarDark(false);
        } else {
            setStatusBarDark(true);
        }
    }
    /**
     * Animates only on a real change, so repeated drawer state callbacks do not restart the
     * animation.
     */
    protected void setStatusBarDark(boolean dark) {
        if (dark != statusBarDark) {
            statusBarDark = dark;
            animateStatusBar(dark);
        }
    }

    /**
     * Cancels any running animation first, so two never overlap. With a drawer layout, the colour
     * goes to its status bar background and the layout is invalidated each frame; without one, the
     * tinter's statusBarColor property is animated. Dark runs from black to statusBarColor and
     * light runs the reverse, over 250 ms with ArgbEvaluator blending.
     */
    protected void animateStatusBar(boolean dark) {
        if (statusBarAnimator != null) {
            statusBarAnimator.cancel();
        }

        statusBarAnimator = ObjectAnimator.ofInt(
            drawerLayout != null ? drawerLayout : statusBarTinter,
            drawerLayout != null ? "statusBarBackgroundColor" : "statusBarColor",
            new int[] { dark ? Color.BLACK : statusBarColor, dark ? statusBarColor : Color.BLACK })
            .setDuration(250);

        if (drawerLayout != null) {
            statusBarAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    ViewCompat.postInvalidateOnAnimation(drawerLayout);
                }
            });
        }

        statusBarAnimator.setEvaluator(colorEvaluator);
        statusBarAnimator.start();

        for (View fadeView : fadeViews) {
            if (dark) {
                fadeView.animate().translationY(0).alpha(1).setDuration(300)
                        .setInterpolator(new DecelerateInterpolator());
            } else {
                // Shifting up by the view's bottom places it just above its parent's top edge.
                fadeView.animate().translationY(-fadeView.getBottom()).alpha(0).setDuration(300)
                        .setInterpolator(new DecelerateInterpolator());
            }
        }
    }

    protected void onNavDrawerSlide(float slideOffset) {}

    // ------------------------- Nav Drawer -----------------------------


    protected boolean isNavDrawerOpen() {
        return drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.START);
    }

    protected void closeNavDrawer() {
        if (isNavDrawerOpen()) {
            drawerLayout.closeDrawer(Gravity.START);
        }
    }

    protected void lockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    protected void unlockDrawer() {
        if (drawerLayout != null) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    /**
     * Hook for subclasses that react to the Bluetooth adapter being switched on or off.
     */
    protected void onBluetoothStateChanged(boolean enabled, boolean changed) {}

    /**
     * Layout hook for subclasses; 0 when the subclass sets its layout itself.
     */
    protected int getLayoutId() {
        return 0;
    }

    /**
     * Runs once when the drawer finishes closing, then is cleared.
     */
    private Runnable pendingDrawerAction;

    /**
     * Drawer setup happens here, after the subclass's onCreate has set its layout, because
     * initDrawer looks views up by id.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // init UI state
        initDrawer();
        // Fade in the main contents of the Activity.
        View mainContent = findViewById(R.id.main_content);
        if (mainContent != null) {
            mainContent.setAlpha(0f);
            mainContent.animate().alpha(1f).setDuration(250);
        } else {
            LogTagUtil.logWarning(TAG, "No view with ID main_content to fade in.");
        }
    }

    /**
     * With index -1 the drawer content view is removed and drawerLayout is set to null, so every
     * later drawer method does nothing.
     */
    private void initDrawer() {
        int index = getTitleIndex();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawerLayout != null) {
            drawerLayout.setStatusBarBackgroundColor(
                getResources().getColor(R.color.theme_primary_dark));
            navDrawerContent = (ScrimInsetsScrollView) drawerLayout.findViewById(R.id.navdrawer_content);
            navDrawerContent.setSmoothScrollingEnabled(true);
            navDrawerContent.setOnDragListener(new BulbDragListener(BulbDragListener.DRAG_MODE_SCROLL));

            if ( index == -1 ) {
                if (navDrawerContent != null) {
                    ViewGroup decorScrollView = (ViewGroup) navDrawerContent.getParent();
                    decorScrollView.removeView(navDrawerContent);
                }
                drawerLayout = null;
            } else {
                if (navDrawerContent != null) {
                    navDrawerContent.setOnInsetsCallback(new ScrimInsetsScrollView.InsetsCallback() {

                        @Override
                        public void onInsetsChanged(Rect rectangle) {

                        }
                    });
                }

                // The toolbar's navigation button opens the drawer.
                if (toolbar != null) {
                    toolbar.setNavigationIcon(R.drawable.ic_navigation_basic);
                    toolbar.setNavigationContentDescription(R.string.actionbar_toolbar_nav_btn_desc);
                    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            drawerLayout.openDrawer(Gravity.START);
                        }
                    });
                }
                drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
                    @Override
                    public void onDrawerSlide(View drawerView, float slideOffset) {
                        onNavDrawerSlide(slideOffset);
                    }

                    @Override
                    public void onDrawerOpened(View drawerView) {
                        updateScrimForDrawer(true, false);
                        FlurryEventManager.getInstance().logEvent("m_home_navigation");
                        AwsAnalyticsManager.getInstance().logEvent("m_home_navigation");
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        // The deferred action runs only after the close has finished.
                        if (pendingDrawerAction != null) {
                            pendingDrawerAction.run();
                            pendingDrawerAction = null;
                        }
                        updateScrimForDrawer(false, false);
                    }

                    @Override
                    public void onDrawerStateChanged(int newState) {
                        // Fires on every drag state change, so the status bar follows the actual
                        // open state during a gesture.
                        updateScrimForDrawer(isNavDrawerOpen(), newState != DrawerLayout.STATE_IDLE);
                    }
                });
                drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
                setupTitles();
            }
        }
    }

    private void setupTitles() {
        updateTitles();
    }

    /**
     * Reached only when getTitleIndex is not -1, so the index is a valid position in both arrays
     * for drawer activities.
     */
    private void updateTitles() {
        int index = getTitleIndex();
        int titleRes = titleResIds[index];
        int subtitleRes = subtitleResIds[index];
        Toolbar toolbar = getToolbar();
        toolbar.setTitle(titleRes);
        toolbar.setSubtitle(subtitleRes);
    }

    /**
     * Hides the soft keyboard before showing the progress message.
     */
    protected void showLoading() {
        AndroidUtils.hideKeyboard(this);
        Resources r = getResources();
        String loading = r.getString(R.string.loading);
        Alerts.showProgressMessage(this, loading);
    }

    protected void hideLoading() {
        Alerts.dismissProgress(this);
    }

    public void showKeyboard() {
        AndroidUtils.setSoftInputVisible(this);
    }

    public void hideKeyboard() {
        AndroidUtils.hideKeyboard(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver is not registered again after
        // this.
        unregisterReceiver(bluetoothReceiver);
        resumed = false;
    }
}
