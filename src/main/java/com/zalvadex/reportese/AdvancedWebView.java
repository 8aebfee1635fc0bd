/*
 * Lets a file input on a page pick a file through the system chooser. The WebChromeClient set in
 * the constructor keeps the page's callback and starts a chooser for any openable content. The
 * hosting Activity must pass its onActivityResult on to this view. That method hands the picked
 * Uri, or null, back to the page and then drops the callback.
 */
package com.zalvadex.reportese;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

// The info page's WebView: a file input on the page opens the system's file chooser
public class AdvancedWebView extends WebView {
    private static final int REQUEST_CODE_FILE_PICKER = 51426;
    private Activity activity;
    private ValueCallback<Uri[]> fileCallback;

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The cast throws if the view is inflated with a context that is not an Activity; the
        // Activity is needed to start the chooser for a result.
        activity = (Activity) context;
        setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Replaces any callback still waiting from an earlier chooser.
                fileCallback = callback;
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("*/*");
                activity.startActivityForResult(Intent.createChooser(i, "Seleccione un archivo"), REQUEST_CODE_FILE_PICKER);
                // Returning true tells the WebView the chooser is handled, so fileCallback must
                // later receive a value.
                return true;
            }
        });
    }

    // the chosen file goes back to the page; nothing when the choice was cancelled
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_FILE_PICKER && fileCallback != null) {
            Uri uri = (resultCode == Activity.RESULT_OK && intent != null) ? intent.getData() : null;
            fileCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
            // Cleared so a later result with the same request code does nothing.
            fileCallback = null;
        }
    }

    public void onDestroy() {
        destroy();
    }
}
