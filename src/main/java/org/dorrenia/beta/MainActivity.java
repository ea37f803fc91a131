/*
 * Hosts the chat page in a WebView pinned to one origin and wires it to BetaMediaBridge. The
 * bridge receives page messages under the name "dorreniaMedia", but only when the WebView supports
 * message listeners and only from ORIGIN. It also judges every resource request with a trusted
 * flag computed here, is reset on each page start and imports file-chooser picks. The pending
 * chooser callback is held in a field between onShowFileChooser and onActivityResult and is used
 * at most once.
 */
package org.dorrenia.beta;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.util.Collections;

/**
 * Shows the chat page and joins it to BetaMediaBridge: web messages, the file chooser, media
 * requests and page loads.
 */
public class MainActivity extends Activity {
    /**
     * Loaded as ORIGIN + "/" and used as the only allowed origin for the message listener.
     */
    static final String ORIGIN = "https://chat.dorrenia.org";
    private static final int PICK_FILES = 1;

    WebView web;
    BetaMediaBridge media;
    /**
     * Callback of the open file chooser, or null when none is pending; a second chooser before a
     * result replaces it.
     */
    private ValueCallback<Uri[]> chooser;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        media = new BetaMediaBridge(this);
        // Without WEB_MESSAGE_LISTENER no listener is added, so the page gets no message channel,
        // though request serving and file picking still run.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER))
            WebViewCompat.addWebMessageListener(web, "dorreniaMedia", Collections.singleton(ORIGIN), media);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                // The same origin rule as onPostMessage: https on chat.dorrenia.org, port 443 or none.
                boolean trusted = "https".equals(url.getScheme()) && "chat.dorrenia.org".equals(url.getHost())
                        && (url.getPort() == -1 || url.getPort() == 443);
                return media.serve(url, trusted, request.getMethod());
            }
            // Runs on every navigation, including the first load from onCreate, so bridge state
            // does not outlive the page that started it.
            @Override public void onPageStarted(WebView view, String url, Bitmap favicon) { media.reset(); }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                chooser = callback;
                // Returning true tells the WebView this activity will call the callback, which
                // onActivityResult does exactly once.
                startActivityForResult(params.createIntent(), PICK_FILES);
                return true;
            }
        });
        setContentView(web);
        web.loadUrl(ORIGIN + "/");
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, or arriving with no pending callback, are ignored.
        if (requestCode != PICK_FILES || chooser == null) return;
        ValueCallback<Uri[]> callback = chooser;
        // Cleared before the callback runs, so a repeated result cannot answer the same chooser
        // twice.
        chooser = null;
        // FileChooserParams.parseResult reads one file only: several picks come as ClipData.
        Uri[] picked = null;
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                // A ClipData with n items gives n Uris in pick order.
                picked = new Uri[clip.getItemCount()];
                for (int index = 0; index < picked.length; index++) picked[index] = clip.getItemAt(index).getUri();
            } else if (data.getData() != null) picked = new Uri[] {data.getData()};
        }
        // Null tells the WebView the pick was cancelled; this covers a non-OK result and an intent
        // carrying neither ClipData nor data.
        if (picked == null) callback.onReceiveValue(null);
        else media.importSelection(picked, callback);
    }

    @Override protected void onDestroy() {
        // The bridge is closed before the WebView it answers is destroyed.
        media.close();
        web.destroy();
        super.onDestroy();
    }
}
