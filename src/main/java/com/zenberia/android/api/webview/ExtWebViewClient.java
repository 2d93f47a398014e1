/*
 * Watches page loads: each page start is reported to the bridge and arms a timer, and if the page
 * has not finished within delay milliseconds the load is stopped and an exit dialog is shown. A
 * load error on exactly the first URL shows the same dialog at once. The timer and flag belong to
 * this client, so each onPageStarted replaces the previous timer.
 */
package com.zenberia.android.api.webview;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class ExtWebViewClient extends WebViewClient {

    final String TAG = "ExtWebViewClient";

    private Activity activity = null;
    private String firstUrl = null;

    /**
     * Set on page start and cleared on page finish; the timer acts only while it is still true.
     */
    boolean timeout = true;
    int delay = 0;
    Handler timeoutHandler = new Handler(Looper.myLooper());
    Runnable timeoutRunnable = null;

    /**
     * Dereferenced in onPageStarted and onPageFinished, so only the four-argument constructor sets
     * what those callbacks need.
     */
    private AndroidBridgeFunction androidBridgeFunction;

    public ExtWebViewClient(Activity _act, String url, int delay){
        activity = _act;
        firstUrl = url;
        this.delay = delay;
    }

    public ExtWebViewClient(Activity _act, String url, int delay,AndroidBridgeFunction androidBridgeFunction){
        activity = _act;
        firstUrl = url;
        this.delay = delay;
        this.androidBridgeFunction = androidBridgeFunction;
    }

    @Override
    public void onPageStarted(final WebView view, String url, Bitmap favicon){
        Log.e(TAG, "onPageStarted");
        androidBridgeFunction.callWebviewStart();
        timeout = true;

        // Removing the old runnable keeps one timer per client; a finished page leaves its timer
        // posted, but when it fires it finds timeout false and does nothing.
        timeoutHandler.removeCallbacks(timeoutRunnable);
        timeoutRunnable = new Runnable() {
            @Override public void run() {
                if(timeout){
                    view.stopLoading();
                    quitApp();
                }
            }
        };
        timeoutHandler.postDelayed(timeoutRunnable, delay);

    }

    @Override
    public void onPageFinished(WebView view, String url) {
        Log.e(TAG, "onPageFinished");
        androidBridgeFunction.callWebviewFinish();
        timeout = false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error){
        Log.e(TAG, "onReceivedError");
        if(request.isForMainFrame()) view.stopLoading();
        // Matching uses exact string equality with the URL given to the constructor, so a failing
        // subresource or redirect target does not end the app.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && request.getUrl().toString().equals(firstUrl)){
            quitApp();
            return;
        }
        super.onReceivedError(view, request, error);
    }

    private void quitApp(){
        new AlertDialog.Builder(activity)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setTitle("종료")
                .setMessage("서버 접속에 실패하였습니다.\n앱을 종료합니다.")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int whichButton){
                        ActivityCompat.finishAffinity(activity);
                        System.runFinalizersOnExit(true);
                        System.exit(0);
                    }
                }).show();
    }
}
