/*
 * Shows one web page in a WebView, with the top bar showing the intent's "title" extra and a back
 * button. The page address comes from the "url" extra.
 */
package com.syvetor.swindr.activity;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.syvetor.swindr.R;

/** A web page: extra title on the top bar, extra url in the WebView. */
public class ActivityDefaultWeb extends ActivityBase {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_defaultweb);
        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        SetContentLayout(layout);
        super.showTopLayout(true);
        super.showTitleOrImage(1);
        // A missing extra gives a null title.
        super.setTopTitle(getIntent().getStringExtra("title"));
        super.SetIsShowLeftButton(true);
        super.SetLeftButtonBG(R.mipmap.btn_back);
        super.onCreate(savedInstanceState);

        WebView webview = (WebView) findViewById(R.id.webview);
        // A WebViewClient is set so that links on the page load inside this WebView rather than
        // being handed to another app.
        webview.setWebViewClient(new WebViewClient());
        webview.loadUrl(getIntent().getStringExtra("url"));
    }
}
