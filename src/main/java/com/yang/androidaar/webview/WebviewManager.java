/*
 * Shows one full-screen WebView over an activity's content view and reports results through an
 * int-and-string callback. It passes 0 with the URL when a page finishes and 7 with the error text
 * when the main frame fails. open first removes and destroys any earlier WebView, so at most one
 * exists. host remembers the activity it was opened in, so closeIfOpen can close it without being
 * given one. Links that are not http or https go to other apps instead of loading.
 */
package com.yang.androidaar.webview;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.yang.androidaar.AppConstants;
import com.yang.androidaar.LogUtil;

public class WebviewManager {
    private static final String tag = "--- WebviewManager";
    /**
     * host and webView are set together in open and cleared together in removeWebView.
     */
    private static Activity host;
    private static WebView webView;

    public static void open(final Activity activity, final String url, final AppConstants.IntStringCallback cb) {
        activity.runOnUiThread(() -> {
            removeWebView();
            LogUtil.logDebug(tag, "open %s", url);
            host = activity;
            webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Fires for every finished page, including later navigations, so cb can be
                    // called many times for one open.
                    cb.onIntString(0, url);
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Errors on subresources, such as a missing image, are ignored.
                    if (request.isForMainFrame()) {
                        cb.onIntString(7, String.valueOf(error.getDescription()));
                    }
                }

                // The WebResourceRequest overload delegates here by default.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    String scheme = Uri.parse(url).getScheme();
                    if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                        return false;
                    }
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (ActivityNotFoundException e) {
                        LogUtil.logDebug(tag, "no app for %s", url);
                    }
                    // Returns true even when no app handles the link, so the WebView never tries
                    // to load that scheme itself.
                    return true;
                }
            });
            FrameLayout content = activity.findViewById(android.R.id.content);
            content.addView(webView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.loadUrl(url);
        });
    }

    public static void close(Activity activity, final Runnable after) {
        activity.runOnUiThread(() -> {
            removeWebView();
            if (after != null) {
                after.run();
            }
        });
    }

    // For the back key: closes the open WebView and returns true, else false.
    public static boolean closeIfOpen() {
        // close only posts the removal, so the view goes away shortly after this has returned
        // true.
        if (webView == null || host == null) {
            return false;
        }
        close(host, null);
        return true;
    }

    private static void removeWebView() {
        if (webView == null) {
            return;
        }
        ViewGroup parent = (ViewGroup) webView.getParent();
        if (parent != null) {
            parent.removeView(webView);
        }
        // The view is detached before destroy, and the fields are cleared so the next open builds
        // a fresh WebView.
        webView.destroy();
        webView = null;
        host = null;
    }
}
