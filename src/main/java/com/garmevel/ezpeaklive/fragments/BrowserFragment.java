/*
 * Shows a web page inside the app in a WebView, using the "url" argument when it is present and
 * non-empty and a default address otherwise. onActivityCreated reads the argument and sets up a
 * progress dialog, the WebView and an external-link button. onStart then loads the URL, and onStop
 * stops loading and dismisses the dialog. While pages load, the WebView client puts the page URL
 * in the status-bar title and updates or dismisses the dialog.
 */
package com.garmevel.ezpeaklive.fragments;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.garmevel.ezpeaklive.MainViewModel;
import com.garmevel.ezpeaklive.R;
import com.garmevel.ezpeaklive.customviews.StatusbarView;
import com.garmevel.ezpeaklive.util.StringUtil;

public class BrowserFragment extends GarmevelFragment
{
  private WebView _webView;
  private ProgressDialog _progressDialog;
  private ImageButton _externalLinkImageButton;
  /**
   * Runs the delayed dialog dismissals on the thread that created the fragment.
   */
  private final Handler _postHandler = new Handler();

  /**
   * The default address, replaced in onActivityCreated by a non-empty "url" argument.
   */
  private String _url = "https://vendor.example/";

  public BrowserFragment() {
    super();

    this._trackingTitle = "browser";
    this._title = StringUtil.loc(R.string.WebBrowser_Title);
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
  {
    return inflater.inflate(R.layout.fragment_browser, container, false);
  }

  @Override public void onActivityCreated(final Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    final Bundle args = this.getArguments();
    // The caller must supply arguments; a missing or empty "url" keeps the default address.
    assert(args != null);
    final String urlArgument = args.getString("url");
    if ((urlArgument != null) && (urlArgument.length() > 0)) {
      this._url = urlArgument;
    }

    final View pView = this.getView();
    if (pView == null) return;

    // The dialog is indeterminate and cancelable, so the user can close it if a page never loads.
    this._progressDialog = ProgressDialog.show(this._activity, "Loading...", "Connecting...", true);
    this._progressDialog.setCancelable(true);

    this._webView = (WebView) pView.findViewById(R.id.fragment_browser_webview);
    if (this._webView != null) {
      // Pages are always fetched fresh rather than from the cache, and they may run JavaScript.
      this._webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
      this._webView.getSettings().setJavaScriptEnabled(true);

      this._webView.setWebChromeClient(new WebChromeClient());
      this._webView.setWebViewClient(new WebViewClient()
      {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
          if (_progressDialog != null) {
            _progressDialog.show();
          }
          MainViewModel.i.log(Log.VERBOSE, TAG, "shouldOverrideUrlLoading:" + url);
          // Returning false lets the WebView load the link itself, with the dialog shown again for
          // the new page.
          return false;
        }

        @Override public void onPageFinished(final WebView view, final String url)
        {
          super.onPageFinished(view, url);
          if (StatusbarView.i != null) {
            StatusbarView.i.setTitle(url);
          }
          if (_progressDialog != null) {
            _progressDialog.dismiss();
          }
        }

        @Override public void onPageStarted(final WebView view, final String url, final Bitmap favicon)
        {
          super.onPageStarted(view, url, favicon);
          if (StatusbarView.i != null) {
            StatusbarView.i.setTitle(url);
          }
          if (_progressDialog != null) {
            _progressDialog.setMessage("Receiving page...");
          }
          // Dismiss the progress dialog after a delay in any case
          _postHandler.postDelayed(() -> {
            if (_progressDialog != null) {
              _progressDialog.dismiss();
            }
          }, 4000);
        }
      });
    }

    this._externalLinkImageButton = (ImageButton) pView.findViewById(R.id.fragment_browser_external_link_imagebutton);
    if (this._externalLinkImageButton != null) {
      this._externalLinkImageButton.setOnClickListener(v -> {
        if (this._webView != null) {
          final Intent intent = new Intent(Intent.ACTION_VIEW);
          // Passes the page currently shown, not the starting URL, to whichever app handles
          // ACTION_VIEW.
          intent.setData(Uri.parse(this._webView.getUrl()));
          try {
            startActivity(intent);
          }
          catch (final ActivityNotFoundException e) {
            e.printStackTrace();
            FirebaseCrashlytics.getInstance().recordException(e);
          }
        }
      });

    }
  }

  @Override
  public void backButtonTouched()
  {
    super.backButtonTouched();
  }

  @Override public void onDestroy()
  {
    super.onDestroy();
  }

  @Override public void onResume()
  {
    // The logo is hidden before the base class runs its resume.
    if (StatusbarView.i != null) {
      StatusbarView.i.showLogo(false);
    }

    super.onResume();
  }

  @Override public void onStart()
  {
    super.onStart();
    if (this._webView != null) {
      // The page loads on every start, so returning to this screen reloads it.
      if ((this._url != null) && (this._url.length() > 0)) {
        this._webView.loadUrl(this._url);
      }
    }
  }

  @Override public void onStop()
  {
    super.onStop();
    if (this._webView != null) {
      this._webView.stopLoading();
      if (this._progressDialog != null) {
        this._progressDialog.dismiss();
      }
    }
  }

  @Override
  public boolean shouldShowBackButton()
  {
    // The back button is always offered on this screen.
    return true;
  }
}
