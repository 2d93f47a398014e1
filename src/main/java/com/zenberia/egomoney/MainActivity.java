/*
 * Hosts the app's single WebView screen and connects it to a JavaScript bridge. onCreate picks a
 * start URL from the stored AutoLogin flag and builds the bridge. On API 23 and above it then asks
 * for phone-state and storage permissions. A grant, or an older API, runs initPush, which stores
 * push and device details, reports the device, and then calls initWebView to configure and load
 * the page. Once the bridge reports the page finished, goPageMove passes any redirect_url extra
 * from the current intent to the page's JavaScript, and onNewIntent and onResume repeat this for
 * later intents. onActivityResult returns file-chooser results to the callbacks held by the chrome
 * client.
 */
package com.zenberia.egomoney;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.zenberia.android.api.util.FileUtilManager;
import com.zenberia.android.api.util.SPUtilManager;
import com.zenberia.android.api.webview.AndroidAction;
import com.zenberia.android.api.webview.AndroidBridgeFunction;
import com.zenberia.android.api.webview.ExtWebViewClient;
import com.zenberia.egomoney.service.DeviceInfoService;
import com.zenberia.egomoney.service.RealPathUtil;
import com.zenberia.egomoney.service.WebChromeClientM;
import com.google.firebase.iid.FirebaseInstanceId;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements
		AndroidAction.OnCallWebviewPageFinishListener,
		AndroidAction.OnCallBadgeCountListener {
	static final String 					TAG = MainActivity.class.getName();

	/**
	 * onResume forwards redirect extras only once this is true, so a push redirect is not sent
	 * before the bridge has reported a finished page load.
	 */
	private boolean 						webviewPageFinish = false;

	/**
	 * Static reference set in onCreate to the most recently created instance.
	 */
	public static MainActivity 				mainActivity;
	SPUtilManager 							spUtilManager = new SPUtilManager(this);
	FileUtilManager 						fileUtilManager = new FileUtilManager(this);
	DeviceInfoService 						deviceInfoService;

	/**
	 * Chosen in onCreate and loaded later by initWebView, which also passes it to
	 * ExtWebViewClient.
	 */
	String 									URL = "";
	SettingValue 							sv = new SettingValue();

	public static String SHARE_URL 			= "shareUrl";

	ExtWebViewClient 						extWebViewClient;
	WebChromeClientM 						webChromeViewClient;
	/**
	 * Filled by ButterKnife.bind in onCreate through MainActivity_ViewBinding.
	 */
	@BindView(R.id.web_view) WebView 		webView;

	public AndroidBridgeFunction 			androidBridgeFunction;
	Handler 								handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// enableSlowWholeDocumentDraw only takes effect before any WebView is created, so it runs
		// ahead of setContentView, which inflates the layout holding the WebView.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			WebView.enableSlowWholeDocumentDraw();
		}

		super.onCreate(savedInstanceState);
		mainActivity	= this;
		// FLAG_SECURE keeps the window out of screenshots and off non-secure displays.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		setContentView(R.layout.activity_main);
		ButterKnife.bind(this);

		spUtilManager.getAll();

		// The default "" means a missing key falls through to the plain service URL. Only the
		// exact value "Y" opens the "/#/main" route.
		if(spUtilManager.getValue("AutoLogin", "").equals("Y")) {
			URL = sv.serviceUrl + "/#/main";
		} else {
			URL = sv.serviceUrl;
		}


		// The bridge must exist before initWebView, which registers it as the JavaScript interface
		// and hands it to the web view client.
		androidBridgeFunction = new AndroidBridgeFunction(webView, this, handler);
		androidBridgeFunction.setOnCallWebviewPageFinishListener(this);
		androidBridgeFunction.setOnCallBadgeCountListener(this);

		deviceInfoService = new DeviceInfoService(this);

		// Runtime permissions start at API 23, so older devices go straight to setup, and the
		// return skips the TedPermission check.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			initPush();
			return;
		}


		PermissionListener 						permissionlistener = new PermissionListener() {
			@Override
			public void onPermissionGranted() {
				Log.e(TAG, "권한있음");
				initPush();
			}

			@Override
			public void onPermissionDenied(ArrayList<String> deniedPermissions) {
				Log.e(TAG, "권한없음");
				// On denial the process is killed, so the WebView is never set up without the
				// permissions.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		};

		TedPermission.with(this)
					.setPermissionListener(permissionlistener)
					.setDeniedMessage(getResources().getString(R.string.permissions_msg))
					.setPermissions(android.Manifest.permission.READ_PHONE_STATE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
					.check();
	}

	/** FirebaseInstanceID 등록 및 전송 */
	private void initPush()
	{
		Log.e(TAG, "initPush Ing,,,,,");
		//Get token
		String pushKey = FirebaseInstanceId.getInstance().getToken();
		// Only the presence of the token is logged, not its value.
		Log.e(TAG, "PushKey : " + (pushKey != null ? "received" : "null"));
		//Get deviceKey
		String deviceKey = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		Log.e(TAG, "DeviceKey : " + deviceKey);

		// FirebaseInstanceId.getToken returns null while no token has been issued yet, and that
		// value is passed to setValue as it is.
		spUtilManager.setValue(sv.PREF_KEY_PUSH_KEY, pushKey);
		spUtilManager.setValue(sv.PREF_KEY_DEVICE_KEY, deviceKey);
		spUtilManager.setValue(sv.PREF_KEY_MOBILE_TYPE, "A");

		//App version setting
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String ver = packageInfo.versionName;
			int verCode = packageInfo.versionCode;

			Log.e("version", ver);
			Log.e("verCode", String.valueOf(verCode));

			// The stored version is versionCode, not versionName. For example, versionCode 12 is
			// stored as "12".
			spUtilManager.setValue(sv.PREF_KEY_APP_VERSION, String.valueOf(verCode));
		} catch (PackageManager.NameNotFoundException e) {
			// If the lookup fails, the version key keeps whatever it held before and setup
			// continues.
			e.printStackTrace();
		}

		deviceInfoService.deviceInfo();

		// The token is reported only when a user index is stored. Push and device keys are read
		// back from preferences, so the values written above are the ones sent.
		if(!spUtilManager.getValue("userIdx", "").equals("")) {

			String userIdx = spUtilManager.getValue("userIdx", "");
			deviceInfoService.sendPushToServer(
					sv.SP_PUSH_U,
					userIdx,
					spUtilManager.getValue(sv.PREF_KEY_PUSH_KEY, ""),
					spUtilManager.getValue(sv.PREF_KEY_DEVICE_KEY, ""));
		}

		// The page loads only after push setup, so on API 23 and above nothing loads until both
		// permissions are granted.
		initWebView();
	}

	/**
	 * Configures the WebView clients and settings, exposes the bridge, and loads URL. It runs
	 * once, at the end of initPush.
	 */
	private void initWebView() {
		// 웹뷰 세팅

		extWebViewClient = new ExtWebViewClient(this, URL, 20 * 1000, androidBridgeFunction);

		webView.setWebViewClient(extWebViewClient);

		webChromeViewClient = new WebChromeClientM(this);
		webView.setWebChromeClient(webChromeViewClient);

		// JavaScript Enable
		webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// LOAD_NO_CACHE sends every load to the network instead of using cached copies.
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setDomStorageEnabled(true);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			// Pages loaded from file URLs may not read other files or content from other origins.
			webSettings.setAllowFileAccessFromFileURLs(false);
			webSettings.setAllowUniversalAccessFromFileURLs(false);
		}

		// 유저에이전트 추가
		String newUA = webSettings.getUserAgentString() + " " + "TwoApp";
		// The page sees the default user agent with " TwoApp" appended.
		webSettings.setUserAgentString(newUA);
		// Remote debugging follows sv.dev, which SettingValue fixes at false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			WebView.setWebContentsDebuggingEnabled(sv.dev);

		// Page scripts reach the bridge under the global name TWOAPP. It is added before loadUrl
		// so it is present on the first load.
		webView.addJavascriptInterface(androidBridgeFunction, "TWOAPP");
		webView.loadUrl(URL);
	}

	@Override
	public void onCallWebviewPageFinish() {
		Log.e(TAG, "onCallWebviewPageFinish : " + webView.getUrl());

		webviewPageFinish = true;

		goPageMove();
	}

	@Override
	public void onCallBadgeCount(int count) {
		Log.e(TAG, "onCallBadgeCount : " + count);
		// Sends the count, the package and SplashActivity as the component whose icon shows the
		// badge.
		Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
		intent.putExtra("badge_count", count);
		intent.putExtra("badge_count_package_name", getPackageName());
		intent.putExtra("badge_count_class_name", "com.zenberia.egomoney.SplashActivity");
		sendBroadcast(intent);
	}

	@Override
	public void onBackPressed() {
		// A result of -1 from indexOf means the route is absent. On any page other than the login
		// and main routes, back is handed to the bridge. On those two routes, or when there is no
		// bridge, a dialog offers to quit.
		if(androidBridgeFunction != null && webView.getUrl().indexOf("/login") <= -1 && webView.getUrl().indexOf("/main") <= -1) {
			androidBridgeFunction.onBackPressed();
		}
		else {
			final Activity activity = this;
			new AlertDialog.Builder(this)
						   	.setIcon(android.R.drawable.ic_dialog_alert)
						   	.setTitle(getResources().getString(R.string.popup_msg_title))
						   	.setMessage(getResources().getString(R.string.popup_msg_content))
						   	.setPositiveButton("Yes", new DialogInterface.OnClickListener()
						   	{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									// "Yes" finishes every activity in the task and then ends the
									// process, while "No" only closes the dialog.
									ActivityCompat.finishAffinity(activity);
									System.runFinalizersOnExit(true);
									System.exit(0);
								}
							}).setNegativeButton("No", null).show();
		}
	}

	@SuppressWarnings("null")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// Only a successful FILE_CHOOSER_REQUEST returns a file. A cancel or any other request
		// takes the else branch.
		if( requestCode == WebChromeClientM.FILE_CHOOSER_REQUEST && resultCode == RESULT_OK )
		{
			// API 21 and above use the array callback from onShowFileChooser, and older versions
			// use the single-Uri callback.
			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
			{
				if( webChromeViewClient.mFilePathCallback == null )
				{
					super.onActivityResult(requestCode, resultCode, intent);
					return;
				}
				// The array can hold a single null when getResultUri finds neither intent data nor
				// a camera path.
				Uri[] results = { getResultUri(intent) };

				webChromeViewClient.mFilePathCallback.onReceiveValue(results);
				// Cleared so the same callback is never answered twice.
				webChromeViewClient.mFilePathCallback = null;
			}
			else
			{
				if( webChromeViewClient.mUploadMessage == null )
				{
					super.onActivityResult(requestCode, resultCode, intent);
					return;
				}
				Uri result = getResultUri(intent);
				Log.e(getClass().getName(), "openFileChooser : "+result);
				webChromeViewClient.mUploadMessage.onReceiveValue(result);
				webChromeViewClient.mUploadMessage = null;
			}
		}
		else
		{
			// A pending chooser callback must still be answered, here with null, or the page's
			// file input cannot open a chooser again.
			if( webChromeViewClient.mFilePathCallback != null ) webChromeViewClient.mFilePathCallback.onReceiveValue(null);
			if( webChromeViewClient.mUploadMessage != null ) webChromeViewClient.mUploadMessage.onReceiveValue(null);
			webChromeViewClient.mFilePathCallback = null;
			webChromeViewClient.mUploadMessage = null;
		}
	}

	/**
	 * Resolves the picked file. Empty intent data means a camera capture, so mCameraPhotoPath is
	 * used, or null if it is unset. Otherwise API 21 and above use the data string directly. Older
	 * versions resolve a path and prefix it, for example "/storage/a.jpg" becomes
	 * "file:/storage/a.jpg".
	 */
	private Uri getResultUri(Intent intent)
	{
		Uri result = null;

		if( intent == null || TextUtils.isEmpty(intent.getDataString()) )
		{
			// if there is not data, then we may have taken a photo
			if( webChromeViewClient.mCameraPhotoPath != null )
			{
				result = Uri.parse(webChromeViewClient.mCameraPhotoPath);
			}
		}
		else
		{
			String filePath = "";

			if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
			{
				filePath = intent.getDataString();
			}
			else
			{
				filePath = "file:" + RealPathUtil.getRealPath(this, intent.getData());
			}
			result = Uri.parse(filePath);
		}
		return result;
	}

	/**
	 * When the intent carries redirect_url, builds {scheme, page, type "empty", idx, contentidx 0}
	 * and calls the page's callSchemeMove. Bundle.getInt gives 0 when push_log_idx is missing.
	 */
	private void goPageMove() {
		if(getIntent().hasExtra("redirect_url")) {
			Log.e(TAG, "redirect_url :: " + getIntent().getExtras().getString("redirect_url"));
			Log.e(TAG, "push_log_idx :: " + getIntent().getExtras().getInt("push_log_idx"));

			JSONObject pushCallData = null;
			try {
				pushCallData = new JSONObject();
				pushCallData.put("scheme", "egomoney");
				pushCallData.put("page", getIntent().getExtras().getString("redirect_url"));
				pushCallData.put("type", "empty");
				pushCallData.put("idx", getIntent().getExtras().getInt("push_log_idx"));
				pushCallData.put("contentidx", 0);

				androidBridgeFunction.returnJavaScript(String.valueOf(pushCallData), "callSchemeMove");
				// The extras are removed after the call, so a later onResume does not send the
				// same redirect again. A JSONException skips the removal.
				getIntent().removeExtra("redirect_url");
				getIntent().removeExtra("push_log_idx");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent lets goPageMove, run from the onResume that follows, read the new intent's
		// extras.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if(webviewPageFinish) {
			goPageMove();
		}
	}
}
