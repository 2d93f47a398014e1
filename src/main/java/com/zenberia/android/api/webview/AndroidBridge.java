/*
 * Turns results into JSON text for the page and delivers it by running a JavaScript call in the
 * WebView. A bridge method builds its answer with returnCallback, errorReturnCallback or
 * userCancelReturnCallback, then passes the string to returnJavaScript, which posts the call
 * through the handler given at construction. The page sees the answer only after that handler's
 * looper runs the task. onBackPressed walks the WebView history before closing the activity.
 */
package com.zenberia.android.api.webview;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.LinkedHashMap;

/**
 * Base of the object the page calls as TWOAPP. Every answer to the page has one shape:
 * {"result": "success" | "error" | "cancel", "data": {…}, "message": "…"}.
 */
public class AndroidBridge extends AndroidAction {

	/** The page's function that receives the bridge's answers. */
	public static final String				CALLBACK_FUNCTION = "callbackTWOAPP";

	static final String						RESULT_SUCCESS = "success";
	static final String						RESULT_ERROR = "error";
	static final String						RESULT_CANCEL = "cancel";

	protected WebView						CommonWebView;
	protected Activity						activity;
	protected Context						mContext;
	protected Handler						mHandler;

	private final Gson						gson = new Gson();

	public AndroidBridge(WebView webView, Activity activity, Handler mHandler) {
		this.CommonWebView = webView;
		this.activity = activity;
		this.mContext = activity;
		this.mHandler = mHandler;
	}

	/**
	 * Throws when the text is not JSON, and also when it is JSON but not an object: "[1]" parses
	 * yet fails at getAsJsonObject.
	 */
	public JsonObject stringToJson(String jsonStr) {
		return JsonParser.parseString(jsonStr).getAsJsonObject();
	}

	/**
	 * A map with value "42" gives {"result":"success","data":{"value":"42"}}; the LinkedHashMap
	 * keeps its keys in insertion order inside data.
	 */
	public String returnCallback(LinkedHashMap<String, Object> resultValue) {
		JsonObject answer = answer(RESULT_SUCCESS);
		answer.add("data", gson.toJsonTree(resultValue));
		return answer.toString();
	}

	/**
	 * Error answers carry a message but no data; a null message is written as JSON null.
	 */
	public String errorReturnCallback(String errorMessage) {
		JsonObject answer = answer(RESULT_ERROR);
		answer.addProperty("message", errorMessage);
		return answer.toString();
	}

	public String userCancelReturnCallback() {
		return answer(RESULT_CANCEL).toString();
	}

	private JsonObject answer(String result) {
		JsonObject answer = new JsonObject();
		answer.addProperty("result", result);
		return answer;
	}

	public void returnJavaScript(String data) {
		returnJavaScript(data, CALLBACK_FUNCTION);
	}

	/** Runs function(data) in the page, on the UI thread. */
	public void returnJavaScript(String data, String function) {
		// data is pasted in as source text, so it must already be a JS expression such as the JSON
		// strings above: {"result":"cancel"} becomes callbackTWOAPP({"result":"cancel"}).
		final String script = function + "(" + data + ")";
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// evaluateJavascript exists only from KitKat; older WebViews run the same script
				// as a javascript: URL.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					CommonWebView.evaluateJavascript(script, null);
				} else {
					CommonWebView.loadUrl("javascript:" + script);
				}
			}
		});
	}

	public void onBackPressed() {
		if (CommonWebView.canGoBack()) {
			CommonWebView.goBack();
		} else {
			activity.finish();
		}
	}
}
