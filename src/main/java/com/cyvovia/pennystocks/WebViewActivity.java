/*
 * Shows the page whose URL arrives in the web_url extra inside a WebView. The default
 * WebViewClient keeps link navigation inside the view rather than handing it to a browser.
 */
package com.cyvovia.pennystocks;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends androidx.appcompat.app.AppCompatActivity {
    private WebView webView;
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        url = getIntent().getStringExtra("stockmarket.stockscreener.web_url");
        webView = findViewById(R.id.webview);
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(url);
    }
}
