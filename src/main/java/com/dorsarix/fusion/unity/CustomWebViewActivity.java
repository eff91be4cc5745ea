/*
 * Shows a full-screen page in an activity built entirely in code: a vertical layout with a title
 * bar (a back label and the title from the "name" extra) above a WebView that fills the rest.
 * onCreate reads the intent extras, applies the requested orientation, builds the view tree,
 * configures the WebView settings and then loads the URL. createContentView must run before
 * initWebView because it is what assigns webView. Back presses walk the WebView history before
 * closing the activity, and onDestroy tears the WebView down.
 */
package com.dorsarix.fusion.unity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 自定义 WebView 页面，带返回按钮和标题栏。
 *
 * <p>Extras：{@code "url"}（要加载的 URL），{@code "name"}（标题），{@code "orientation"}（可选，默认为竖屏）。</p>
 */
public class CustomWebViewActivity extends Activity {

    /**
     * Assigned in createContentView and cleared in onDestroy; the null checks in onBackPressed and
     * onDestroy cover the time outside that window.
     */
    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String url = getIntent().getStringExtra("url");
        final String titleText = getIntent().getStringExtra("name");
        // Falls back to portrait when the extra is absent; any ActivityInfo orientation constant
        // the caller passes is applied as is.
        final int orientation = getIntent().getIntExtra("orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setRequestedOrientation(orientation);

        View container = createContentView(titleText);
        setContentView(container);
        initWebView();
        // A missing "url" extra loads an empty page instead of passing null to loadUrl.
        webView.loadUrl(url != null ? url : "about:blank");
        // Returning false lets this WebView load every link and redirect itself rather than
        // handing it to another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });
    }

    private View createContentView(String titleText) {
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        // Padding is given in dp and converted to pixels, so at density 2.0 dp(16) is 32 px.
        titleBar.setPadding(dp(16), dp(12), dp(16), dp(12));
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        TextView backView = new TextView(this);
        backView.setText("< 返回");
        backView.setTextColor(Color.parseColor("#222222"));
        backView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        backView.setPadding(0, 0, dp(16), 0);
        backView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the activity outright, skipping the WebView history that the system back
                // key walks through.
                finish();
            }
        });

        TextView titleView = new TextView(this);
        titleView.setText(titleText != null ? titleText : "");
        titleView.setTextColor(Color.parseColor("#222222"));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        // Zero width with weight 1 makes the title take all horizontal space left after the back
        // label.
        titleView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        titleBar.addView(backView);
        titleBar.addView(titleView);

        webView = new WebView(this);
        // Zero height with weight 1 lets the WebView fill whatever vertical space the title bar
        // leaves.
        webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        container.addView(titleBar);
        container.addView(webView);
        return container;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebView() {
        WebSettings ws = webView.getSettings();
        ws.setBlockNetworkImage(false);
        ws.setBlockNetworkLoads(false);
        ws.setJavaScriptEnabled(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setUseWideViewPort(true);
        ws.setLoadWithOverviewMode(true);
        ws.setDomStorageEnabled(true);
        ws.setBuiltInZoomControls(false);
        ws.setSupportZoom(false);
        ws.setDisplayZoomControls(false);
        ws.setAllowFileAccess(true);
        ws.setDatabaseEnabled(true);
        webView.setVerticalScrollbarOverlay(false);
    }

    private int dp(int value) {
        // The cast truncates toward zero, so at density 1.5 dp(16) gives 24 and dp(1) gives 1.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    @Override
    public void onBackPressed() {
        // Goes one page back in the WebView history when there is one; only at the first page does
        // back close the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are dropped before destroy so no further callbacks reach this activity, and
        // the field is nulled so a later back press skips it.
        if (webView != null) {
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
