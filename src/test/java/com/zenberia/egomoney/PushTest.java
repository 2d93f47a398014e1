/*
 * Checks three ways the app reaches its push backend and its user: the posts made when
 * MainActivity starts, the post on a token refresh, and the notification and badge built from a
 * data message. setup serves HTTPS for HOST from MockWebServer acting as a tunnelling proxy, with
 * a certificate the JVM trusts through a temporary trust store. teardown clears the system
 * properties and deletes that store. posts collects what arrives, keyed by path.
 */
package com.zenberia.egomoney;

import static com.zenberia.egomoney.MainActivityTest.ANDROID_ID;
import static com.zenberia.egomoney.MainActivityTest.prefs;
import static com.zenberia.egomoney.MainActivityTest.startMain;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zenberia.egomoney.service.FirebaseInstanceIDService;
import com.zenberia.egomoney.service.FirebaseMessagingService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The posts go to the code's own host: the JVM's HTTPS proxy points at a server on this machine,
 * which tunnels each CONNECT and answers as that host with a certificate the JVM trusts.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Must match the host the code posts to: every CONNECT line is checked against it on port 443.
	 */
	static final String HOST = "api.pushapp.example";
	/**
	 * Paired by index with the values set in setup, so both lists must keep the same order.
	 */
	static final String[] PROPERTIES = { "https.proxyHost", "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword" };

	final MockWebServer server = new MockWebServer();
	File trustStore;

	@Before
	public void serveTheCodesHost() throws Exception {
		// The subject alternative name lets the client's hostname check pass for HOST.
		HeldCertificate certificate = new HeldCertificate.Builder().addSubjectAlternativeName(HOST).build();
		// true makes the server act as a tunnel proxy, so it reads each CONNECT in plain text
		// before TLS.
		server.useHttps(new HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), true);
		// every connection is a tunnel: its CONNECT is answered, then TLS starts
		server.setDispatcher(new Dispatcher() {
			@Override
			public MockResponse dispatch(RecordedRequest request) {
				// CONNECT is answered by upgrading the socket to TLS at the end of the response;
				// every later request gets an empty JSON object.
				return "CONNECT".equals(request.getMethod()) ? peek() : new MockResponse().setBody("{}");
			}

			@Override
			public MockResponse peek() {
				return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
			}
		});
		server.start();

		// load(null, null) starts an empty key store, which then holds just the test certificate.
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(null, null);
		keyStore.setCertificateEntry(HOST, certificate.certificate());
		trustStore = File.createTempFile("trust", ".p12");
		try (OutputStream out = new FileOutputStream(trustStore)) {
			keyStore.store(out, "changeit".toCharArray());
		}
		// The proxy host and port point at the server, and the trust store makes the JVM accept
		// its certificate.
		String[] values = { server.getHostName(), String.valueOf(server.getPort()), trustStore.getPath(), "changeit" };
		for (int i = 0; i < PROPERTIES.length; i++) {
			System.setProperty(PROPERTIES[i], values[i]);
		}
	}

	@After
	public void stopServing() throws Exception {
		// Cleared so that later tests in the same JVM do not route through a server that is shut
		// down.
		for (String property : PROPERTIES) {
			System.clearProperty(property);
		}
		server.shutdown();
		trustStore.delete();
	}

	/** The next count posts that come through the tunnels, by path, with their form fields. */
	Map<String, Map<String, String>> posts(int count) throws Exception {
		// Keyed by path, so a second post to a path already seen replaces the first and does not
		// count toward count.
		Map<String, Map<String, String>> posts = new HashMap<>();
		while (posts.size() < count) {
			// Waits up to 10 s for each request; a null means none came, and the test fails.
			RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
			assertNotNull("post did not arrive", request);
			if (request.getMethod().equals("CONNECT")) {
				assertEquals("CONNECT " + HOST + ":443 HTTP/1.1", request.getRequestLine());
			} else {
				Map<String, String> form = new HashMap<>();
				for (String field : request.getBody().readUtf8().split("&")) {
					// The limit of 2 keeps any = inside a value: a=b=c splits into a and b=c.
					String[] pair = field.split("=", 2);
					form.put(URLDecoder.decode(pair[0], "UTF-8"), URLDecoder.decode(pair[1], "UTF-8"));
				}
				posts.put(request.getRequestUrl().encodedPath(), form);
			}
		}
		return posts;
	}

	@Test
	public void mainStartPostsPushKeyAndDeviceInfo() throws Exception {
		// userIdx is stored before the start and comes back as P_IDX.
		prefs().edit().putString("userIdx", "42").commit();
		startMain(null);
		String pushKey = prefs().getString("PUSH_KEY", null);
		// There are two distinct paths: the root, with P_NAME and a JSON P_ARR, and
		// /TWOAPPBASE/deviceInfo.
		Map<String, Map<String, String>> posts = posts(2);

		Map<String, String> push = posts.get("/");
		assertEquals("SP_PUSH_U", push.get("P_NAME"));
		JSONObject arr = new JSONObject(push.get("P_ARR"));
		assertEquals("42", arr.getString("P_IDX"));
		assertEquals(pushKey, arr.getString("P_PUSH_TOKEN"));
		assertEquals(ANDROID_ID, arr.getString("P_DEVICE_KEY"));
		assertEquals("A", arr.getString("P_MOBILE_TYPE"));

		Map<String, String> device = posts.get("/TWOAPPBASE/deviceInfo");
		assertEquals("Android", device.get("OS"));
		assertEquals(Build.VERSION.RELEASE, device.get("OS_VERSION"));
		// DEVICE_UUID is the name-based UUID of ANDROID_ID's UTF-8 bytes.
		assertEquals(UUID.nameUUIDFromBytes(ANDROID_ID.getBytes(StandardCharsets.UTF_8)).toString(), device.get("DEVICE_UUID"));
		assertEquals(Build.MODEL, device.get("MODEL"));
		assertEquals(pushKey, device.get("PUSH_REG_ID"));
		assertEquals("EGOMONEY", device.get("APP_KEY"));
	}

	@Test
	public void tokenRefreshPostsTheToken() throws Exception {
		// create then startCommand runs the service once; the refreshed token must be posted to
		// /putPushToken.
		Robolectric.buildService(FirebaseInstanceIDService.class).create().startCommand(0, 1);
		Map<String, String> registration = posts(1).get("/putPushToken");
		assertEquals(FirebaseInstanceId.getInstance().getToken(), registration.get("Token"));
	}

	Notification receive(String title, String logIdx, String badge) {
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT")
				.putExtra("title", title).putExtra("message", "본문").putExtra("log_idx", logIdx).putExtra("badge", badge);
		Robolectric.buildService(FirebaseMessagingService.class, message).create().startCommand(0, 1);
		Application app = RuntimeEnvironment.getApplication();
		// Reads notification id 0 every time, so each message here is expected under that id, the
		// newest replacing the one before.
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(0);
	}

	@Test
	public void dataMessageShowsNotificationThatOpensPushDetail() {
		Application app = RuntimeEnvironment.getApplication();
		Notification notification = receive("새 소식", "7", "3");
		assertEquals("새 소식", shadowOf(notification).getContentTitle());
		assertEquals("본문", shadowOf(notification).getContentText());
		// The intent saved in the PendingIntent is what a tap would start.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals("push_detail", tap.getStringExtra("redirect_url"));
		assertEquals(7, tap.getIntExtra("push_log_idx", 0));

		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		Intent badge = broadcasts.get(broadcasts.size() - 1);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		assertEquals(3, badge.getIntExtra("badge_count", 0));
		// Receiving a message also stores notification=Y in the preferences.
		assertEquals("Y", prefs().getString("notification", null));

		// from Android O the channel decides sound and vibration, so SoundVibrate shows nothing here
		notification = receive("", "8", "0");
		// An empty title falls back to app_name.
		assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
		assertEquals(8, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("push_log_idx", 0));

		// no log index and a badge that is no number: still shown, and the flag set
		prefs().edit().clear().commit();
		notification = receive("번호 없음", null, "x");
		assertEquals("번호 없음", shadowOf(notification).getContentTitle());
		assertEquals("Y", prefs().getString("notification", null));
	}
}
