package tv.telvador.utils;

import android.webkit.WebView;

/**
 * Tells the page a player state code through its onPlayStateChanged(code) function.
 */
public class NotifyWebUtils {

    private WebView mWebView;

    public NotifyWebUtils(WebView webView) {
        mWebView = webView;
    }

    public void notifyWebPlayState(final int state) {
        mWebView.post(() -> mWebView.loadUrl("javascript:onPlayStateChanged(" + state + ")"));
    }
}
