/*
 * Uses a WebView built in code as the whole content view, with JavaScript on. Every navigation
 * goes through returnCode, so the first address that carries a code ends the screen.
 */
package ru.ixdatix.tlum.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.ixdatix.tlum.utils.Constants;

/**
 * Social sign-in page. Shows the provider's page from "oAuthRedirectUrl" and, once the page is
 * sent on to an address carrying a "code" query parameter, returns RESULT_OK with that code in
 * "oAuthCodeData". Back leaves with the default RESULT_CANCELED.
 */
public class OAuthRedirectActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading the address once the code is
                // taken; false lets the page load normally.
                return returnCode(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The address given to loadUrl and some redirects do not pass through
                // shouldOverrideUrlLoading, so every page start is checked as well.
                returnCode(url);
            }
        });
        webView.loadUrl(getIntent().getStringExtra(Constants.OAUTH_REDIRECT_URL));
    }

    /**
     * Returns the code and finishes when the address has a non-empty "code" parameter. Opaque
     * addresses such as about:blank have no query and are skipped (getQueryParameter throws on
     * them).
     */
    private boolean returnCode(String url) {
        Uri uri = Uri.parse(url);
        // Example: an address ending in ?code=abc&state=1 yields abc and the screen finishes; one
        // ending in ?code= yields an empty string and the page keeps loading.
        String code = uri.isHierarchical() ? uri.getQueryParameter("code") : null;
        if (!TextUtils.isEmpty(code)) {
            Intent data = new Intent();
            data.putExtra(Constants.OAUTH_CODE_DATA, code);
            setResult(Activity.RESULT_OK, data);
            finish();
            return true;
        }
        return false;
    }

}
