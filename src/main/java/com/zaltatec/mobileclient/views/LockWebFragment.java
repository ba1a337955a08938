/*
 * Shows a lock's web interface in a WebView. The address comes from the "lock_url" argument, read
 * in onCreate, which runs before onCreateView loads it. JavaScript is enabled and wide-viewport
 * scaling is set so the page fits the screen.
 */
package com.zaltatec.mobileclient.views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zaltatec.mobileclient.R;

public class LockWebFragment extends Fragment {
    /**
     * Empty when the argument is missing.
     */
    private String url;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_lock_web_view, container, false);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
        mFirebaseAnalytics.setCurrentScreen(getActivity(), LockWebFragment.class.getSimpleName(), LockWebFragment.class.getSimpleName());

        WebView webView = (WebView) view.findViewById(R.id.lock_ui_webview);

        // The WebViewClient set below keeps links inside this view instead of handing them to an
        // external browser.
        webView.loadUrl(url);

        // Enable javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient());

        // Set the webview to automatically scale the content
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);


        webView.setWebViewClient(new WebViewClient());

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        url = getArguments().getString("lock_url", "");
    }
}
