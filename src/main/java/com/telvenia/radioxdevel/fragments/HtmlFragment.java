/*
 * Loads a url into a WebView with JavaScript on. newInstance stores the url and optional title in
 * the arguments, and onCreate reads them back before onCreateView loads the page. While resumed,
 * the fragment shows the activity's back button and, if a title was given, sets the main title; on
 * pause it hides the button.
 */
package com.telvenia.radioxdevel.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.telvenia.teleromauno.R;

/**
 * Shows a web page; links open inside the page. A title, when given, goes in the toolbar.
 */
public class HtmlFragment extends Fragment {

    private String url;
    private String title;

    public HtmlFragment() {
        // Required empty public constructor
    }

    public static HtmlFragment newInstance(String url) {
        // The one-argument form passes a null title, which leaves the main title as it was.
        return newInstance(url, null);
    }

    public static HtmlFragment newInstance(String url, String title) {
        HtmlFragment fragment = new HtmlFragment();
        Bundle args = new Bundle();
        args.putString("param1", url);
        args.putString("param2", title);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, both fields stay null.
        if (getArguments() != null) {
            url = getArguments().getString("param1");
            title = getArguments().getString("param2");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_html, container, false);
        WebView webView = rootView.findViewById(R.id.html_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
        // The page loads again from the url every time the view is created.
        webView.loadUrl(url);
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppCompatImageButton backImageButton = getActivity().findViewById(R.id.back_imagebutton);
        backImageButton.setVisibility(View.VISIBLE);

        if (title != null) {
            AppCompatTextView mainTitle = getActivity().findViewById(R.id.main_textview_title);
            mainTitle.setText(title);
        }
    }
}
