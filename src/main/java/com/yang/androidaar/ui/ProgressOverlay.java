/*
 * Shows a full-screen loading overlay over a container view: a 0 to 100 bar and a message line.
 * Every view change is posted to the attached activity's UI thread, and calls are dropped until
 * attach sets an activity. start builds the views once, and showMessage and setProgress update
 * them while they exist. hide removes the overlay and clears the references, so a later start
 * builds it anew.
 */
package com.yang.androidaar.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.yang.androidaar.AndroidUtils;
import com.yang.androidaar.LogUtil;

/**
 * Splash overlay over the Unity view: a LinearLayout (last child of parent) holding
 * the ProgressBar (child 0) and the message TextView (child 1).
 */
public class ProgressOverlay {

    //region 单例模式
    private static ProgressOverlay instance;
    public static ProgressOverlay getInstance() {
        if (instance == null) {
            instance = new ProgressOverlay();
        }
        return instance;
    }
    //endregion

    private final String tag = "--- ProgressOverlay";
    private Activity activity;
    private ViewGroup parent;
    private LinearLayout overlay;
    private ProgressBar bar;
    private TextView text;

    /**
     * Must come first: runOnUi drops work while activity is null, and start does nothing without a
     * parent.
     */
    public void attach(Activity activity, ViewGroup parent) {
        this.activity = activity;
        this.parent = parent;
    }

    public void start() {
        runOnUi(() -> {
            // A second start while the overlay is shown is a no-op, so the overlay is never
            // stacked twice.
            if (overlay != null || parent == null) {
                return;
            }
            LogUtil.logDebug(tag, "start");
            overlay = new LinearLayout(activity);
            overlay.setOrientation(LinearLayout.VERTICAL);
            overlay.setGravity(Gravity.CENTER);
            overlay.setBackgroundColor(0xFF101018);
            overlay.setClickable(true); // swallow touches meant for the game below
            // 32 dp of padding converted to pixels; at density 2.0 this is 64 px.
            int pad = (int) (32 * activity.getResources().getDisplayMetrics().density);
            overlay.setPadding(pad, pad, pad, pad);

            bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            bar.setIndeterminate(false);
            bar.setMax(100);
            overlay.addView(bar, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            text = new TextView(activity);
            text.setTextColor(Color.WHITE);
            text.setGravity(Gravity.CENTER);
            overlay.addView(text, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

            parent.addView(overlay, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        });
    }

    public void showMessage(final String message) {
        runOnUi(() -> {
            if (text != null) {
                text.setText(message);
            }
        });
    }

    public void setProgress(String progress) {
        // A value below 0, including the -1 fallback from parseInt, skips the update. Values above
        // 100 are clamped, so "150" shows a full bar.
        final int value = AndroidUtils.parseInt(progress, -1);
        if (value < 0) {
            return;
        }
        runOnUi(() -> {
            if (bar != null) {
                bar.setProgress(Math.min(value, 100));
            }
        });
    }

    public void hide() {
        runOnUi(() -> {
            if (overlay != null) {
                LogUtil.logDebug(tag, "hide");
                ((ViewGroup) overlay.getParent()).removeView(overlay);
                // Clearing the fields makes later showMessage and setProgress calls no-ops and
                // lets start rebuild.
                overlay = null;
                bar = null;
                text = null;
            }
        });
    }

    private void runOnUi(Runnable r) {
        // Without an activity the runnable is dropped, not queued for later.
        if (activity != null) {
            activity.runOnUiThread(r);
        }
    }
}
