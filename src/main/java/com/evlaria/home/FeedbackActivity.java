/*
 * Shows a feedback page in a WebView with JavaScript enabled and cache-first loading. The activity
 * closes itself when navigation asks again for the first link the user followed. Every navigation
 * is routed through shouldOverrideUrlLoading. Each page start and finish fades a loading overlay
 * in or out, and after a load a script zooms the page body to the screen width in dp.
 */
package com.evlaria.home;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class FeedbackActivity extends BaseActivity {
    private WebView webView;
    private View loadingView;
    /**
     * First URL followed from the start page; it stays fixed after that and acts as the close
     * signal.
     */
    private String lastUrl;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        webView = (WebView) findViewById(R.id.feedback_webview);
        loadingView = findViewById(R.id.feedback_loading);
        loadingView.setBackgroundColor(Color.parseColor("#E91E63"));
        WebSettings webSettings = webView.getSettings();
        // Cached copies are used even when stale, and the network is used only when nothing is
        // cached.
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl("http://redirect.othervendor.example/android_feedback");
        webView.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // lastUrl keeps only the first link followed. A later request for that exact URL
                // closes the activity through closeFeedback. Returning true means every load goes
                // through view.loadUrl here.
                if (lastUrl != null && url != null && url.equals(lastUrl)) {
                    closeFeedback();
                } else {
                    view.loadUrl(url);
                    if (lastUrl == null) {
                        lastUrl = url;
                    }
                }
                return true;
            }

            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                setLoading(true);
            }

            @Override public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // Zoom the page body so that it fits the screen width in dp
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);
                // Converts the width to dp. For example, 1080 px at density 3.0 gives 360, and the
                // script then zooms the body by 360 divided by its scroll width.
                metrics.widthPixels = (int) (metrics.widthPixels / metrics.density);
                webView.loadUrl("javascript:var scale = " +
                        metrics.widthPixels +
                        " / document.body.scrollWidth; document.body.style.zoom = scale;");

                // Runs after the zoom script is queued, so the overlay fades out once the page has
                // finished loading.
                setLoading(false);
            }
        });
    }

    private void closeFeedback() {
        finish();
    }

    private void setLoading(final boolean isLoading) {
        // Uses the platform's short animation time as the fade duration.
        int mShortAnimationDuration = getResources().getInteger(
                android.R.integer.config_shortAnimTime);
        // Visibility is set before the fade to alpha 1 or 0 and applied again from the end
        // listener, using the same isLoading value.
        loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
        loadingView.animate()
                .setDuration(mShortAnimationDuration)
                .alpha(isLoading ? 1f : 0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);
                    }
                });
    }
}
