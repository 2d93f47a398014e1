/*
 * Starts MainActivity and SplashActivity under Robolectric. It checks what the app stores, which
 * URL the WebView loads, how push extras, page events, errors, the back key and the file chooser
 * reach the page, and when the quit dialog appears. The static helpers are shared with BridgeTest
 * and PushTest. startMain prepares device and user state before the activity is created, and prefs
 * opens the default preferences the app writes to. lastScript and lastAnswer run the main looper
 * before reading the last evaluated script, since the app's answers are posted rather than run at
 * once.
 */
package com.zenberia.egomoney;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.webkit.ValueCallback;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenberia.egomoney.service.WebChromeClientM;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * Also read by PushTest, which expects it back as DEVICE_KEY and as the seed of DEVICE_UUID.
	 */
	static final String ANDROID_ID = "a1b2c3d4e5f60718";

	/** The phone's and the user's part: an ANDROID_ID, and both permissions granted. */
	static ActivityController<MainActivity> startMain(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		// Set before buildActivity because setup() runs create, start and resume in one go,
		// leaving no later point to grant them.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		return Robolectric.buildActivity(MainActivity.class, intent).setup();
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** The script last run in the page, after the main looper ran what was posted. */
	static String lastScript(WebView webView) {
		// Runs tasks posted to the main looper first, such as returnJavaScript's, and gives null
		// when nothing has been evaluated.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(webView).getLastEvaluatedJavascript();
	}

	/** The argument of the page function that the last script called, as JSON. */
	static JsonObject lastAnswer(WebView webView, String function) {
		String script = lastScript(webView);
		// For callbackTWOAPP({"result":"cancel"}) the name is 14 characters, so the substring from
		// 15 to length-1 is {"result":"cancel"}.
		assertTrue(script, script.startsWith(function + "(") && script.endsWith(")"));
		return JsonParser.parseString(script.substring(function.length() + 1, script.length() - 1)).getAsJsonObject();
	}

	static void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	@Test
	public void splashStartsMainAfterTwoSeconds() {
		Application app = RuntimeEnvironment.getApplication();
		Robolectric.buildActivity(SplashActivity.class).create();
		// Idling SPLASH_TIME-1 ms starts nothing and one more ms starts MainActivity, which pins
		// the delay to exactly SPLASH_TIME.
		idle(Duration.ofMillis(SplashActivity.SPLASH_TIME - 1));
		assertNull(shadowOf(app).peekNextStartedActivity());
		idle(Duration.ofMillis(1));

		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		// The new task replaces the splash's task, and an empty SHARE_URL extra comes along.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
		assertEquals("", started.getStringExtra(MainActivity.SHARE_URL));
	}

	@Test
	public void startStoresKeysAndLoadsServiceUrl() {
		MainActivity main = startMain(null).get();
		// With both permissions, the start writes MOBILE_TYPE A, DEVICE_KEY from ANDROID_ID,
		// APP_VERSION 1 and some PUSH_KEY.
		Map<String, ?> stored = prefs().getAll();
		assertEquals("A", stored.get("MOBILE_TYPE"));
		assertEquals(ANDROID_ID, stored.get("DEVICE_KEY"));
		assertEquals("1", stored.get("APP_VERSION"));
		assertNotNull(stored.get("PUSH_KEY"));

		WebView webView = main.webView;
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" TwoApp"));
		assertSame(main.androidBridgeFunction, shadowOf(webView).getJavascriptInterface("TWOAPP"));
		assertEquals("http://content.example", shadowOf(webView).getLastLoadedUrl());

		// A stored AutoLogin of Y makes the next start load the /#/main route instead of the bare
		// URL.
		prefs().edit().putString("AutoLogin", "Y").commit();
		main = startMain(null).get();
		assertEquals("http://content.example/#/main", shadowOf(main.webView).getLastLoadedUrl());
	}

	@Test
	public void startsOnADeviceWithoutAndroidId() {
		Application app = RuntimeEnvironment.getApplication();
		// A null ANDROID_ID must not stop the start: the service URL still loads.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, null);
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals("http://content.example", shadowOf(main.webView).getLastLoadedUrl());
	}

	@Test
	public void deniedPermissionStoresNothingAndLoadsNothing() {
		// Only READ_PHONE_STATE is granted here, and the missing write-storage permission alone
		// blocks storing keys and loading; a toast then shows permissions_msg.
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertFalse(prefs().contains("PUSH_KEY"));
		assertFalse(prefs().contains("DEVICE_KEY"));
		assertNull(shadowOf(main.webView).getLastLoadedUrl());
		assertEquals(main.getString(R.string.permissions_msg), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pushExtrasMoveThePageOnceItFinished() throws Exception {
		Intent push = new Intent().putExtra("redirect_url", "push_detail").putExtra("push_log_idx", 7);
		ActivityController<MainActivity> controller = startMain(new Intent(push));
		MainActivity main = controller.get();
		// Nothing reaches the page before it finishes loading.
		assertNull(lastScript(main.webView));

		// The test calls onPageFinished itself, as the WebView would when the page is done.
		main.extWebViewClient.onPageFinished(main.webView, main.URL);
		assertPushMove(main);
		// The extras are removed once used, so the intent no longer carries the move.
		assertFalse(main.getIntent().hasExtra("redirect_url"));
		assertFalse(main.getIntent().hasExtra("push_log_idx"));

		// a notification tap reaches the running activity through onNewIntent
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, main.getPackageManager().getActivityInfo(main.getComponentName(), 0).launchMode);
		main.webView.evaluateJavascript("cleared()", null); // forget the first move
		// pause, newIntent, resume is the order the platform uses to deliver onNewIntent to a
		// resumed activity.
		controller.pause().newIntent(new Intent(push)).resume();
		assertPushMove(main);
		assertFalse(main.getIntent().hasExtra("redirect_url"));
	}

	private static void assertPushMove(MainActivity main) {
		JsonObject move = lastAnswer(main.webView, "callSchemeMove");
		assertEquals("egomoney", move.get("scheme").getAsString());
		assertEquals("push_detail", move.get("page").getAsString());
		assertEquals("empty", move.get("type").getAsString());
		assertEquals(7, move.get("idx").getAsInt());
		assertEquals(0, move.get("contentidx").getAsInt());
	}

	@Test
	public void pageLifecycleReachesListenersAndQuitsOnFailure() {
		MainActivity main = startMain(null).get();
		final boolean[] started = { false };
		main.androidBridgeFunction.setOnCallWebviewPageStartListener(() -> started[0] = true);

		// finished within the timeout: no dialog, not even when the next page starts just before that timer ends
		main.extWebViewClient.onPageStarted(main.webView, main.URL, null);
		assertTrue(started[0]);
		main.extWebViewClient.onPageFinished(main.webView, main.URL);
		// The 20 s timer runs from each page start: a start at 19 s resets it, so 2 s later (21 s
		// after the first start) no dialog shows. 17 s more makes 19 s after the second start,
		// still none, and one more second reaches 20 s and the dialog.
		idle(Duration.ofSeconds(19));
		main.extWebViewClient.onPageStarted(main.webView, main.URL, null);
		idle(Duration.ofSeconds(2));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// no finish within 20 s
		idle(Duration.ofSeconds(17));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		idle(Duration.ofSeconds(1));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Cleared so that the null checks below see only dialogs raised after this point.
		ShadowAlertDialog.reset();

		// a failed image leaves the page loading; a failed page stops, and quits only on the first URL
		final int[] stops = { 0 };
		// Counts stopLoading calls instead of stopping, so each error's effect can be counted.
		WebView counting = new WebView(main) {
			@Override
			public void stopLoading() {
				stops[0]++;
			}
		};
		// In order: a sub-resource fails and nothing stops; a main-frame page other than main.URL
		// fails and loading stops without a dialog; main.URL itself fails and the quit dialog
		// shows.
		main.extWebViewClient.onReceivedError(counting, request("http://content.example/logo.png", false), error());
		assertEquals(0, stops[0]);
		main.extWebViewClient.onReceivedError(counting, request("http://content.example/other", true), error());
		assertEquals(1, stops[0]);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		main.extWebViewClient.onReceivedError(main.webView, request(main.URL, true), error());
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/**
	 * A stub request whose URL and main-frame flag each test picks; the other getters return fixed
	 * values.
	 */
	private static WebResourceRequest request(final String url, final boolean mainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return null; }
		};
	}

	private static WebResourceError error() {
		return new WebResourceError() {
			public int getErrorCode() { return android.webkit.WebViewClient.ERROR_HOST_LOOKUP; }
			public CharSequence getDescription() { return "host lookup"; }
		};
	}

	@Test
	public void backKeyQuitsOnMainAndGoesBackElsewhere() {
		// AutoLogin Y makes the start land on /#/main, where back asks before quitting, using
		// popup_msg_content.
		prefs().edit().putString("AutoLogin", "Y").commit();
		MainActivity main = startMain(null).get();
		main.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(main.getString(R.string.popup_msg_content), shadowOf(dialog).getMessage());
		ShadowAlertDialog.reset();

		for (String url : new String[] { "http://content.example/#/detail", "http://content.example/#/detail/2" }) {
			main.webView.loadUrl(url);
			// Entries are pushed into the shadow's history so that canGoBack is true; back then
			// calls goBack once.
			shadowOf(main.webView).pushEntryToHistory(url);
		}
		main.onBackPressed();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(1, shadowOf(main.webView).getGoBackInvocations());
		assertFalse(main.isFinishing());
	}

	@Test
	public void fileChooserHandsTheAnswerToThePage() {
		MainActivity main = startMain(null).get();
		// The chooser client is read back from the WebView, the one that the page's file inputs
		// reach.
		WebChromeClientM chrome = (WebChromeClientM) shadowOf(main.webView).getWebChromeClient();
		final List<Uri[]> answers = new ArrayList<>();
		ValueCallback<Uri[]> callback = new ValueCallback<Uri[]>() {
			@Override
			public void onReceiveValue(Uri[] value) {
				answers.add(value);
			}
		};

		assertTrue(chrome.onShowFileChooser(main.webView, callback, null));
		ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(1, chooser.requestCode);
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/3");
		// receiveResult drives the activity's onActivityResult with the chooser's request code, so
		// the answer flows to the kept callback.
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
		assertArrayEquals(new Uri[] { picked }, answers.get(0));

		chrome.onShowFileChooser(main.webView, callback, null);
		// A cancelled pick answers null.
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertNull(answers.get(1));

		chrome.onShowFileChooser(main.webView, callback, null);
		// Set to a known value so the expected answer is fixed; an OK result without data then
		// answers with that path.
		chrome.mCameraPhotoPath = "file:/sdcard/Pictures/IMG_1.jpg";
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertArrayEquals(new Uri[] { Uri.parse("file:/sdcard/Pictures/IMG_1.jpg") }, answers.get(2));
	}
}
