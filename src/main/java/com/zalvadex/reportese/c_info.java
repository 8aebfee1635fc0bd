/*
 * Shows a web page in an AdvancedWebView, loading the URL passed in the "idtarea" extra and
 * forwarding lifecycle calls and activity results to that view. onCreate enables the web settings,
 * loads the page, installs a touch listener that flags taps on the attachment image, and posts a
 * Runnable that attaches the WebViewClient. The client shows a progress layout while a page loads
 * and hands tel, sms, mailto and "/temporal/" links to other apps. It also toasts load errors and
 * shows a dialog on certificate errors. Back and menu keys are swallowed; the back-arrow image
 * opens detalle_tarea instead.
 */
package com.zalvadex.reportese;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class c_info extends Activity{
    public String idtarea;
    public Activity activity;
    AdvancedWebView wInfo;
    WebView.HitTestResult hitTestResult;
    /**
     * Set when a touch lands on the attachment image, and cleared on every resume.
     */
    boolean isAttaching = false;



    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result is passed on to wInfo with its request code and result code unchanged.
        wInfo.onActivityResult(requestCode, resultCode, intent);
    }



    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
        isAttaching = false;
        wInfo.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    @SuppressLint("NewApi")
    @Override
    protected void onPause() {
        // wInfo is paused before the activity pauses and destroyed before super.onDestroy, so it
        // shuts down while the activity is still alive.
        wInfo.onPause();
        super.onPause();
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDestroy() {
        wInfo.onDestroy();
        super.onDestroy();
    }

    public void onStop() {
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.l_info);

        getActionBar().hide();
        ImageView imgAtras = this.findViewById(R.id.imgAtras);
        imgAtras.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Starts detalle_tarea with the children held by Globals as "data". This activity
                // is not finished, so it stays beneath in the back stack.
                Intent idetalle = new Intent(getApplicationContext(), detalle_tarea.class);
                idetalle.putExtra("data", Globals.getInstance().getChildren());
                startActivity(idetalle);
            }
        });
        // The "idtarea" extra is used directly as the URL loaded below.
        idtarea = getIntent().getStringExtra("idtarea");
        activity = this;
        wInfo = this.findViewById(R.id.webInfo);
        // These settings are applied before loadUrl, so the first load already runs JavaScript,
        // keeps DOM storage and can read file and content URLs.
        wInfo.getSettings().setJavaScriptEnabled(true);
        wInfo.getSettings().setDomStorageEnabled(true);
        wInfo.getSettings().setAllowFileAccess(true);
        wInfo.getSettings().setAllowUniversalAccessFromFileURLs(true);
        wInfo.getSettings().setAllowContentAccess(true);
        wInfo.getSettings().setLoadWithOverviewMode(true);
        wInfo.getSettings().setSupportMultipleWindows(true);
        wInfo.getSettings().setLoadsImagesAutomatically(true);

        wInfo.loadUrl(idtarea);
        wInfo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                try {
                    // The hit test describes the element under the touch, and its extra is that
                    // element's image or link URL, compared exactly with the fixed attachment
                    // image address.
                    hitTestResult = wInfo.getHitTestResult();
                    if (hitTestResult != null && hitTestResult.getExtra() != null && hitTestResult.getExtra().equals("http://www.app-host.example/appweb/imgs/attach.png")) {
                        isAttaching = true;
                        // Returns false on every path, so each touch still goes on to the web
                        // view; the listener only observes.
                        return false;
                    }
                }catch (Exception ex){
                    // Failures are logged through data.escribeLog with a prefix naming this
                    // listener, and are not rethrown.
                    data _data = new data(c_info.this);
                    _data.escribeLog("c_info: wInfoTouchListener - " + ex.getMessage());
                }
                return false;
            }
        });
        // The client is attached in a Runnable queued on wInfo, so it is set after loadUrl has
        // already been issued.
        wInfo.post(new Runnable() {
            @SuppressLint("SetJavaScriptEnabled")
            @Override
            public void run() {
                wInfo.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        // Runs at each page start, enabling JavaScript and letting scripts open
                        // windows without a user gesture.
                        view.getSettings().setJavaScriptEnabled(true);
                        view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
                        // The progress layout is looked up each time. It stays visible from page
                        // start until onPageFinished hides it.
                        LinearLayout ll_progress = findViewById(R.id.ll_progress);
                        ll_progress.setVisibility(View.VISIBLE);
                        super.onPageStarted(view, url, favicon);
                    }
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        LinearLayout ll_progress = findViewById(R.id.ll_progress);
                        ll_progress.setVisibility(View.GONE);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        // Returning true means the URL was handled here and the web view does not
                        // load it. Any other URL returns false and loads in place.
                        boolean res = false;
                        if (url.startsWith("tel:")) {
                            startActivity(new Intent(Intent.ACTION_DIAL, Uri
                                    .parse(url)));
                            res = true;
                        } else if (url.startsWith("sms:")) {
                            startActivity(new Intent((Intent.ACTION_SENDTO), Uri
                                    .parse(url)));
                            res = true;
                        } else if (url.startsWith("mailto:")) {

                            Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(url));
                            intent.setData(Uri.parse("mailto:"));
                            intent.setType("text/html");

                            // Takes the text after the first colon as the address; for example,
                            // "mailto:name@host" gives {"name@host"}.
                            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{url.split(":")[1]});
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(Intent.createChooser(intent, ""));
                            res = true;
                        }else if (url.indexOf("/temporal/") > -1){
                            Uri uriUrl = Uri.parse(url);
                            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                            startActivity(launchBrowser);
                            res = true;
                        }
                        return res;
                    }

                    @Override
                    public void onReceivedError(WebView view, int errorCode,
                                                String description, String failingUrl) {
                        // Uses the older onReceivedError signature; the toast shows the
                        // description that WebView supplies.
                        Toast.makeText(activity, "Oh no! " + description,
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onReceivedSslError(WebView view,
                                                   SslErrorHandler handler, SslError error) {
                        // Shown for each certificate error. The handler stays pending until one of
                        // the buttons is pressed.
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                activity);
                        builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                        builder.setPositiveButton("continue",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        handler.cancel(); // a page whose certificate fails is not loaded
                                    }
                                });
                        builder.setNegativeButton("cancel",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        handler.cancel();
                                    }
                                });
                        final AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back and menu are consumed on both key down and key up, while home finishes the
        // activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            return true;
        }
        if ((keyCode == KeyEvent.KEYCODE_MENU)) {
            return true;
        }
        if ((keyCode == KeyEvent.KEYCODE_HOME)) {
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        if ((keyCode == KeyEvent.KEYCODE_MENU)) {
            return true;
        }

        if ((keyCode == KeyEvent.KEYCODE_HOME)) {
            finish();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }
}
