/*
 * Builds its whole layout in code: a header row holding a one-line title and a close label, above
 * a WebView that gets the rest of the height. onCreate checks the url extra, builds the views and
 * then loads the page. The two WebView clients send non-web links out and fill in the title.
 * onBackPressed and onDestroy share the webView field and check it for null, because an early
 * finish leaves it unset.
 */
package vn.garritia.sdk.ui.payment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import vn.garritia.sdk.R;
import vn.garritia.sdk.utils.Utils;

/**
 * Shows a web page (payment, policy, support, close-account) full screen under a header with its
 * title and a close button. Extras: "url" (required; without it the screen closes) and "title"
 * (optional; the page's own title is shown when absent). Links with a scheme other than http(s)
 * are handed to the app that handles them; back goes back in the page history first.
 */
public class WebViewActivity extends AppCompatActivity {

    private WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        // An empty url counts as missing. The screen closes before any view exists, so webView
        // stays null.
        if (url == null || url.isEmpty()) {
            finish();
            return;
        }

        // This is 12 dp in pixels, truncated: at density 2.625 it gives 31 px.
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(padding, padding, padding, padding);
        header.setBackgroundColor(ContextCompat.getColor(this, R.color.black));

        TextView txtTitle = new TextView(this);
        txtTitle.setTextColor(ContextCompat.getColor(this, R.color.white));
        txtTitle.setTextSize(16);
        txtTitle.setTypeface(null, Typeface.BOLD);
        txtTitle.setSingleLine(true);
        txtTitle.setText(title);
        // Width 0 with weight 1 gives the title whatever space the close label leaves; a long
        // title is cut off rather than wrapped.
        header.addView(txtTitle, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        TextView btnClose = new TextView(this);
        btnClose.setText(R.string.btn_Close);
        btnClose.setTextColor(ContextCompat.getColor(this, R.color.green));
        btnClose.setTextSize(16);
        btnClose.setPadding(padding, 0, 0, 0);
        btnClose.setOnClickListener(v -> finish());
        header.addView(btnClose);

        webView = new WebView(this);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                String scheme = uri.getScheme();
                // Returning false lets the WebView load http and https links itself, in either
                // letter case.
                if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
                    return false;
                }
                // Other schemes, such as mailto or tel, go to an outside app; returning true stops
                // the WebView from loading them.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception ignored) {
                    // No app handles this link; the page stays as it is.
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String pageTitle) {
                // title is the captured extra, so page titles fill the header only when no title
                // extra was given, and each new page's title replaces the last.
                if (title == null || title.isEmpty()) {
                    txtTitle.setText(pageTitle);
                }
            }
        });

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(header, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 makes the WebView fill everything below the header.
        root.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        Utils.fitWindow(getWindow());

        // Both clients are attached before loadUrl, so the first page's redirects and title
        // already pass through them.
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Back first walks the page history and closes the screen only when there is nothing to go
        // back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Releases the WebView's resources; this is skipped when onCreate finished early.
            webView.destroy();
        }
        super.onDestroy();
    }
}
