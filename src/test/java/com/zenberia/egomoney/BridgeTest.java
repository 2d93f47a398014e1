/*
 * Drives the object that the started MainActivity registers under TWOAPP directly from Java, one
 * call at a time, and checks each answer by reading the last script the WebView evaluated. Each
 * test gets a fresh activity from startMain, which grants both permissions first. answer and data
 * parse that script through lastAnswer, which idles the main looper so the bridge's posted task
 * has run. Some calls are checked instead through the intents, broadcasts, dialogs or files they
 * leave behind.
 */
package com.zenberia.egomoney;

import static com.zenberia.egomoney.MainActivityTest.idle;
import static com.zenberia.egomoney.MainActivityTest.lastAnswer;
import static com.zenberia.egomoney.MainActivityTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.JavascriptInterface;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenberia.android.api.webview.AndroidAction;
import com.zenberia.android.api.webview.AndroidBridge;
import com.zenberia.android.api.webview.AndroidBridgeFunction;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Calls the object registered as TWOAPP as the page does, and reads what reaches the page. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {

	MainActivity main;
	AndroidBridgeFunction twoapp;
	Application app;

	@Before
	public void start() {
		main = startMain(null).get();
		// The shadow hands back the very object registered with the WebView, so calls made here
		// reach the same instance the page would.
		twoapp = (AndroidBridgeFunction) shadowOf(main.webView).getJavascriptInterface("TWOAPP");
		app = RuntimeEnvironment.getApplication();
	}

	/**
	 * Reads only the latest script, so it must follow the call it checks; a call that posts
	 * nothing leaves the previous answer in place.
	 */
	JsonObject answer() {
		return lastAnswer(main.webView, AndroidBridge.CALLBACK_FUNCTION);
	}

	JsonObject data() {
		JsonObject answer = answer();
		assertEquals("success", answer.get("result").getAsString());
		return answer.getAsJsonObject("data");
	}

	void assertError() {
		assertEquals("error", answer().get("result").getAsString());
	}

	@Test
	public void pageCallsAreExposedToJavaScript() {
		// Compared as a set against every public method carrying @JavascriptInterface, inherited
		// ones included, so exposing or dropping a page call means changing this list too.
		String calls = "TestJson Test getDeviceType getDeviceUUID openGallery screenShot sendSMS sendMMS callBrowser"
				+ " callKakaoLogin callFaceBookLogin callGoogleLogin callGoogleLogout quitApp callKakaoTalkShare callShare"
				+ " callBadge callFileWriteTXT setString getString setStringArray getStringArray";
		Set<String> exposed = new HashSet<>();
		for (Method method : AndroidBridgeFunction.class.getMethods()) {
			if (method.isAnnotationPresent(JavascriptInterface.class)) {
				exposed.add(method.getName());
			}
		}
		assertEquals(new HashSet<>(Arrays.asList(calls.split(" "))), exposed);
	}

	@Test
	public void deviceTypeAndTestCalls() {
		twoapp.getDeviceType();
		assertEquals("Android", data().get("deviceType").getAsString());

		JsonObject returned = JsonParser.parseString(twoapp.TestJson("{\"a\":1}")).getAsJsonObject();
		assertEquals("testreturn1111", returned.getAsJsonObject("data").get("test").getAsString());
		assertEquals("TestCallback", twoapp.Test());
	}

	@Test
	public void storage() {
		twoapp.setString("{\"key\":\"userIdx\",\"value\":\"42\"}");
		assertEquals("42", data().get("value").getAsString());
		// An existing key answers its stored value rather than the default sent in value; a
		// missing key answers that default, "none".
		twoapp.getString("{\"key\":\"userIdx\",\"value\":\"none\"}");
		assertEquals("42", data().get("value").getAsString());
		// The page's storage is the same preferences that spUtilManager reads.
		assertEquals("42", main.spUtilManager.getValue("userIdx", ""));
		twoapp.getString("{\"key\":\"missing\",\"value\":\"none\"}");
		assertEquals("none", data().get("value").getAsString());

		// Arrays go in as a JSON array and come back as one; getStringArray's default is sent as
		// the string "[]".
		twoapp.setStringArray("{\"key\":\"list\",\"value\":[\"a\",\"b\"]}");
		assertEquals("[\"a\",\"b\"]", data().get("value").toString());
		twoapp.getStringArray("{\"key\":\"list\",\"value\":\"[]\"}");
		assertEquals("[\"a\",\"b\"]", data().get("value").toString());

		// Without a key the call answers an error.
		twoapp.setString("{\"value\":\"42\"}");
		assertError();
	}

	@Test
	public void messagesAndLinks() {
		twoapp.sendSMS("{\"phone\":\"01012345678\",\"text\":\"hello\"}");
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:01012345678", sms.getDataString());
		assertEquals("hello", sms.getStringExtra("sms_body"));
		assertEquals("success", answer().get("result").getAsString());

		// Type 1 with empty contents answers an error, while type 0 with an image data URI further
		// down starts an activity.
		twoapp.sendMMS("{\"phone\":\"010\",\"text\":\"t\",\"type\":\"1\",\"contents\":\"\"}");
		assertError();

		twoapp.callBrowser("{\"url\":\"http://example.com/x\"}");
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/x", view.getDataString());

		twoapp.callShare("{\"type\":\"0\",\"text\":\"share me\",\"contents\":\"\"}");
		Intent chooser = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the real share intent, and that inner intent carries the text.
		Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("share me", shared.getStringExtra(Intent.EXTRA_TEXT));

		// Before any activity is registered for the share target's package, this text share
		// answers an error.
		twoapp.callKakaoTalkShare("{\"type\":\"0\",\"text\":\"t\",\"contents\":\"\"}");
		assertError();

		// an image goes to the other app as a content URI of the app's file provider
		String image = "\"text\":\"t\",\"contents\":\"data:image/png;base64,iVBORw0KGgo=\"}";
		twoapp.sendMMS("{\"phone\":\"010\",\"type\":\"0\"," + image);
		assertSharedFile(shadowOf(app).getNextStartedActivity(), "mms_image.png");
		twoapp.callShare("{\"type\":\"1\"," + image);
		assertSharedFile(shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT), "share_image.png");
		ResolveInfo kakao = new ResolveInfo();
		kakao.activityInfo = new ActivityInfo();
		kakao.activityInfo.packageName = "com.kakao.talk";
		kakao.activityInfo.name = "com.kakao.talk.activity.SplashActivity";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), kakao);
		twoapp.callKakaoTalkShare("{\"type\":\"1\"," + image);
		assertSharedFile(shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT), "share_image.png");
	}

	/**
	 * The expected URI is the file provider's authority, then its external path name, then the
	 * file name.
	 */
	static void assertSharedFile(Intent intent, String name) {
		Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.zenberia.egomoney.fileprovider/external/" + name, stream.toString());
	}

	@Test
	public void filesAndScreen() throws Exception {
		// The file lands at external storage root/directoryName/fileName.txt, and the answer gives
		// that absolute path.
		twoapp.callFileWriteTXT("{\"contents\":\"memo\",\"directoryName\":\"notes\",\"fileName\":\"a\",\"fileShow\":\"0\"}");
		File written = new File(Environment.getExternalStorageDirectory(), "notes/a.txt");
		assertEquals(written.getAbsolutePath(), data().get("path").getAsString());
		assertEquals("memo", new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));

		// a nested folder is made; a write that fails answers an error
		twoapp.callFileWriteTXT("{\"contents\":\"memo\",\"directoryName\":\"memo/2026\",\"fileName\":\"b\",\"fileShow\":\"0\"}");
		assertTrue(new File(Environment.getExternalStorageDirectory(), "memo/2026/b.txt").exists());
		// notes/a.txt is already a file, so no folder can be made under it.
		twoapp.callFileWriteTXT("{\"contents\":\"memo\",\"directoryName\":\"notes/a.txt\",\"fileName\":\"c\",\"fileShow\":\"0\"}");
		assertError();

		// A directory that climbs out with .. is refused, and nothing appears beside the storage
		// root.
		twoapp.callFileWriteTXT("{\"contents\":\"memo\",\"directoryName\":\"../x\",\"fileName\":\"a\",\"fileShow\":\"0\"}");
		assertError();
		assertFalse(new File(Environment.getExternalStorageDirectory().getParentFile(), "x/a.txt").exists());

		// Overwrites the last evaluated script, so if screenShot posted no answer, answer() fails
		// on a script that is not a callback.
		main.webView.evaluateJavascript("cleared()", null);
		twoapp.screenShot();
		// Either result passes; what is checked is that an answer in the usual shape arrives
		// within the 500 ms idled.
		idle(Duration.ofMillis(500));
		String result = answer().get("result").getAsString();
		assertTrue(result, result.equals("success") || result.equals("error"));

		twoapp.callBadge("{\"badgeCount\":5}");
		// The newest broadcast is the badge one.
		Intent badge = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		assertEquals(5, badge.getIntExtra("badge_count", 0));

		twoapp.quitApp();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	@Test
	public void listenerReachesTheAppAndItsAnswerThePage() {
		// A one-element array lets the anonymous listener record the call.
		final boolean[] called = { false };
		twoapp.setOnCallKakaoLoginListener(new AndroidAction.OnCallKakaoLoginListener() {
			@Override
			public void onCallKakaoLogin() {
				called[0] = true;
			}
		});
		twoapp.callKakaoLogin();
		assertTrue(called[0]);

		// callbackKakaoLogin is the app's way back to the page: the id it gets returns in data
		// with type K.
		twoapp.callbackKakaoLogin("12345");
		JsonObject data = data();
		assertEquals("K", data.get("type").getAsString());
		assertEquals("12345", data.get("id").getAsString());
	}
}
