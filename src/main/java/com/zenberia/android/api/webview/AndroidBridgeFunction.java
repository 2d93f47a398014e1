/*
 * Exposes native functions to the page's JavaScript through @JavascriptInterface methods and
 * answers by filling the shared resultValue map, turning it into a string with returnCallback and
 * handing that string to returnJavaScript. Requests that carry data arrive as JSON strings parsed
 * with stringToJson; a missing key or a wrong type throws, and several methods then answer through
 * callbackCommonError. Some requests only fire a host listener, and the answer arrives later when
 * the host calls the matching public callback method such as callbackUUID or callbackGallery.
 * Image sharing decodes base64 content into a fixed file under external storage and exposes it
 * through sharedFileUri.
 */
package com.zenberia.android.api.webview;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Telephony;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;

public class AndroidBridgeFunction extends AndroidBridge{

	/**
	 * Reused by every reply: each method clears it before adding its own keys, so a reply carries
	 * only the current call's keys, e.g. setString sends exactly key and value.
	 */
	LinkedHashMap<String, Object>resultValue  = new LinkedHashMap<>();

	public AndroidBridgeFunction(WebView webView, Activity currentActivity, Handler mHandler){
		super(webView, currentActivity, mHandler);
	}

	/**
	 * Unlike the other bridge methods, it returns the callback string directly to the JavaScript
	 * caller instead of passing it to returnJavaScript.
	 */
	@JavascriptInterface
	public String TestJson(final String jsonParam){
		System.out.println(stringToJson(jsonParam));
		System.out.println("jsonParam : " + jsonParam);
		resultValue.clear();
		resultValue.put("test", "testreturn1111");
		return returnCallback(resultValue);
	}

	@JavascriptInterface
	public void getDeviceType() {
		resultValue.clear();
		resultValue.put("deviceType", "Android");
		returnJavaScript(returnCallback(resultValue));
	}

	/**
	 * Only forwards to the listener, so nothing is sent when no listener is set; the UUID reaches
	 * the page when the host calls callbackUUID.
	 */
	@JavascriptInterface
	public void getDeviceUUID() {
		if(onUUIDInfoListener!=null) {
			onUUIDInfoListener.onUUIDInfo();
		}
	}

	/**
	 * Host-side half of getDeviceUUID; sends the value under the key uuid.
	 */
	public void callbackUUID(String uuid) {
		resultValue.clear();
		resultValue.put("uuid", uuid);
		returnJavaScript(returnCallback(resultValue));
	}	

	/**
	 * Same two-step pattern as getDeviceUUID: the listener obtains the image and the host returns
	 * it through callbackGallery.
	 */
	@JavascriptInterface
	public void openGallery() {
		if(onSelectGalleryListener!=null) {
			onSelectGalleryListener.onSelectGallery();
		}
	}

	/**
	 * The capture runs through mHandler after 500 ms instead of on the thread that calls
	 * JavascriptInterface methods, which is not the WebView's UI thread.
	 */
	@JavascriptInterface
	public void screenShot() {

		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				Bitmap bitmap = null;
				try{
					CommonWebView.setDrawingCacheEnabled(true);

					// 웹뷰 크기
					float mWVScale = CommonWebView.getScale();
					// Content height is in CSS pixels, so it is scaled to screen pixels and
					// rounded, e.g. content height 1000 at scale 1.5 gives 1500.5, cast to 1500.
					int mWVCaptureHeight = (int) (CommonWebView.getContentHeight() * mWVScale + 0.5);

					// The bitmap covers the whole scaled content height, not only the visible
					// part, while its width is the view's current width.
					bitmap = Bitmap.createBitmap(CommonWebView.getWidth(), mWVCaptureHeight, Bitmap.Config.ARGB_8888);

					final Canvas canvas = new Canvas(bitmap);
					CommonWebView.draw(canvas);
				}catch(Exception e){
					e.printStackTrace();
				}finally{
					// Reporting sits in finally so the page gets either the PNG as base64 under
					// image or an error message, even when the capture threw before the bitmap
					// existed.
					try{
						CommonWebView.setDrawingCacheEnabled(false);

						if (bitmap != null){
							ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
							bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
							// DEFAULT inserts line breaks into the output, so the page receives a
							// wrapped base64 string.
							String encodedImage = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.DEFAULT);
							byteArrayOutputStream.close();

							resultValue.clear();
							resultValue.put("image", encodedImage);
							returnJavaScript(returnCallback(resultValue));
						}else{
							callbackCommonError("캡쳐 실패");
						}
					}catch(Exception e){
						e.printStackTrace();
						callbackCommonError(e.getMessage());
					}
				}
			}
		}, 500);
	}	

	/**
	 * Host-side half of openGallery; the string is sent unchanged under image, the same key
	 * screenShot uses.
	 */
	public void callbackGallery(String encodeString) {
		resultValue.clear();
		resultValue.put("image", encodeString);
		returnJavaScript(returnCallback(resultValue));
	}


	/**
	 * Opens the messaging app with number and text prefilled through an smsto: URI; success is
	 * reported once the activity starts, not when a message is sent.
	 */
	@JavascriptInterface
	public void sendSMS(final String jsonStr){
		try {
			JsonObject jsonResult = stringToJson(jsonStr);

			String toNumber = jsonResult.get("phone").getAsString();
			String message = jsonResult.get("text").getAsString();
			Uri uri = Uri.parse("smsto:" + toNumber);
			Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
			intent.putExtra("sms_body", message);
			activity.startActivity(intent);

			callbackCommonSuccess();
		}catch(Exception e){
			e.printStackTrace();
			callbackCommonError(e.getMessage());
		}
	}

	/**
	 * Expects phone, text, type and contents; only type "0" passes the check, so whenever
	 * execution reaches the image branch below it runs.
	 */
	@JavascriptInterface
	public void sendMMS(final String jsonStr){
		try {
			String number, message, mmsType, contents;
			JsonObject jsonResult = stringToJson(jsonStr);
			number = jsonResult.get("phone").getAsString();
			message = jsonResult.get("text").getAsString();
			mmsType = jsonResult.get("type").getAsString();
			contents = jsonResult.get("contents").getAsString();

			if(!mmsType.equals("0")){ //Android 구분자 : "0"
				callbackCommonError("MMS TYPE을 확인하여 주세요.");
				return;
			}

			Intent intent = null;
			// From KitKat the default SMS app is looked up and pinned with setPackage when one
			// exists; older versions fall back to the generic mms-sms type.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { // kitkat (4.4) 이상
				String defaultSmsPackageName = Telephony.Sms.getDefaultSmsPackage(activity);
				intent = new Intent(Intent.ACTION_SEND, Uri.parse("mmsto:" + Uri.encode(number)));
				intent.putExtra("address", number);
				intent.putExtra("sms_body", message);
				if (defaultSmsPackageName != null) {
					intent.setPackage(defaultSmsPackageName);
				}
			}
			else {
				intent = new Intent(Intent.ACTION_VIEW);
				intent.setType("vnd.android-dir/mms-sms");
				intent.putExtra("address", number);
				intent.putExtra("sms_body", message);
			}

			if(mmsType.equals("0")){
				String strImagePath = contents;
				// A data URL such as data:image/png;base64,AAAA is cut down to the part after
				// base64,; plain base64 is used as is.
				if(strImagePath.indexOf("base64,")>=0)	strImagePath = strImagePath.split("base64,")[1];

				byte[] decodedString = Base64.decode(strImagePath,Base64.DEFAULT);
				// The file name is fixed, so each call overwrites the image left by the previous
				// one.
				File file = new File(Environment.getExternalStorageDirectory() + File.separator + "mms_image.png");
				file.createNewFile();

				try (FileOutputStream fos = new FileOutputStream(file)) {
					fos.write(decodedString);
				}

				Uri uri = sharedFileUri(file);

				// setType replaces the type and, under Intent rules, clears any data URI set
				// above, leaving the number only in the address extra.
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}

			activity.startActivity(intent);

			callbackCommonSuccess();
		}catch(Exception e){
			e.printStackTrace();
			callbackCommonError(e.getMessage());
		}
	}

	/**
	 * Hands the url to whatever app handles ACTION_VIEW; failures are only printed and no reply is
	 * sent to the page.
	 */
	@JavascriptInterface
	public void callBrowser(final String jsonStr){
		try {
			JsonObject jsonResult = stringToJson(jsonStr);
			String url = jsonResult.get("url").getAsString();

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Delegates to the host listener; the result comes back through callbackKakaoLogin.
	 */
	@JavascriptInterface
	public void callKakaoLogin(){
		System.out.println("카카오 로그인 실행");
		if(onCallKakaoLoginListener!=null) {
			onCallKakaoLoginListener.onCallKakaoLogin();
		}
	}	

	/**
	 * Replies with type K and the id; the Facebook callback differs only by the letter F, and
	 * callbackGoogleLogin sends no type at all.
	 */
	public void callbackKakaoLogin(String userNumber) {
		resultValue.clear();
		resultValue.put("type", "K");
		resultValue.put("id", userNumber);
		returnJavaScript(returnCallback(resultValue));
	}

	@JavascriptInterface
	public void callFaceBookLogin(){
		System.out.println("페이스북 로그인 실행");
		if(onCallFaceBookLoginListener!=null) {
			onCallFaceBookLoginListener.onCallFaceBookLogin();
		}
	}

	public void callbackFacebookLogin(String userNumber) {
		resultValue.clear();
		resultValue.put("type", "F");
		resultValue.put("id", userNumber);
		returnJavaScript(returnCallback(resultValue));
	}	

	@JavascriptInterface
	public void callGoogleLogin(){
		System.out.println("구글 로그인 실행");
		if(onCallGoogleLoginListener!=null) {
			onCallGoogleLoginListener.onCallGoogleLogin();
		}
	}

	public void callbackGoogleLogin(String userNumber) {
		resultValue.clear();
		resultValue.put("id", userNumber);
		returnJavaScript(returnCallback(resultValue));
	}	

	@JavascriptInterface
	public void callGoogleLogout(){
		System.out.println("구글 로그아웃 실행");
		if(onCallGoogleLogoutListener!=null) {
			onCallGoogleLogoutListener.onCallGoogleLogout();
		}
	}	

	/**
	 * Sends an empty result so the page still gets a completion callback.
	 */
	public void callbackGoogleLogout() {
		resultValue.clear();
		returnJavaScript(returnCallback(resultValue));
	}	

	/**
	 * Asks for confirmation; Yes finishes every activity in the task through finishAffinity and
	 * then ends the process with System.exit, while No only closes the dialog.
	 */
	@JavascriptInterface
	public void quitApp(){
		new AlertDialog.Builder(mContext)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle("종료")
				.setMessage("앱을 종료하시겠습니까?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int whichButton){
						ActivityCompat.finishAffinity(activity);
						System.runFinalizersOnExit(true);
						System.exit(0);
					}
				}).setNegativeButton("No", null).show();
	}

	/**
	 * Type 0 shares text only, type 1 also attaches a base64 image written to share_image.png, and
	 * any other type gets an error reply.
	 */
	@JavascriptInterface
	public void callKakaoTalkShare(final String jsonStr){
		try {
			String text, shareType, contents;

			JsonObject jsonResult = stringToJson(jsonStr);
			shareType = jsonResult.get("type").getAsString();
			text = jsonResult.get("text").getAsString();
			contents = jsonResult.get("contents").getAsString();

			if(!shareType.equals("0") && !shareType.equals("1")){
				callbackCommonError("공유 TYPE을 확인하여 주세요.");
				return;
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT,text);
			if(shareType.equals("0")){//text
				intent.setType("text/plain");
			}else if(shareType.equals("1")){//image Type
				String strImagePath = contents;
				// Same data URL stripping and fixed file as in sendMMS; callShare writes the same
				// share_image.png, so the two overwrite each other.
				if(strImagePath.indexOf("base64,")>=0)	strImagePath = strImagePath.split("base64,")[1];

				byte[] decodedString = Base64.decode(strImagePath,Base64.DEFAULT);
				File file = new File(Environment.getExternalStorageDirectory() + File.separator + "share_image.png");
				file.createNewFile();

				try (FileOutputStream fos = new FileOutputStream(file)) {
					fos.write(decodedString);
				}

				Uri uri = sharedFileUri(file);

				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}

			Intent intentKakaoTalk = null;
			List<Intent> targetedShareIntents = new ArrayList<>();
			// Lists every activity that can take the share intent and keeps those whose package
			// and class names match the messenger.
			List<ResolveInfo> allShareApps = mContext.getPackageManager().queryIntentActivities(intent, 0);
			for (ResolveInfo info : allShareApps) {
				String packageName = info.activityInfo.packageName;
				String className = info.activityInfo.name;
				if(packageName.contains("com.kakao.talk") && className.contains("com.kakao.talk.activity")){
					// intentKakaoTalk is the same object as intent, so each match overwrites its
					// component and every list entry carries the component of the last match.
					intentKakaoTalk = intent;
					intentKakaoTalk.setComponent(new ComponentName(packageName, className));
					targetedShareIntents.add(intentKakaoTalk);
				}
			}

			if(targetedShareIntents.isEmpty()){
				callbackCommonError("카카오톡이 설치되어 있지 않습니다.");
			}else {
				// The first entry becomes the chooser's main target and the rest are offered as
				// initial intents; an empty list means no matching app and is reported as an
				// error.
				Intent chooserIntent = Intent.createChooser(targetedShareIntents.remove(0), "공유하기");
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[]{}));
				activity.startActivity(chooserIntent);
				callbackCommonSuccess();
			}
		}catch (Exception e){
			e.printStackTrace();
			callbackCommonError(e.getMessage());
		}
	}

	/**
	 * Builds the same text or image intent as callKakaoTalkShare but lets the system chooser list
	 * every capable app; only the type check replies with an error, other failures are printed.
	 */
	@JavascriptInterface
	public void callShare(final String jsonStr){
		try {
			String text, shareType, contents;

			JsonObject jsonResult = stringToJson(jsonStr);
			shareType = jsonResult.get("type").getAsString();
			text = jsonResult.get("text").getAsString();
			contents = jsonResult.get("contents").getAsString();

			if(!shareType.equals("0") && !shareType.equals("1")){
				callbackCommonError("공유 TYPE을 확인하여 주세요.");
				return;
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.putExtra(Intent.EXTRA_TEXT,text);
			if(shareType.equals("0")){//text
				intent.setType("text/plain");
			}else if(shareType.equals("1")){//image Type
				String strImagePath = contents;
				if(strImagePath.indexOf("base64,")>=0)	strImagePath = strImagePath.split("base64,")[1];

				byte[] decodedString = Base64.decode(strImagePath,Base64.DEFAULT);
				File file = new File(Environment.getExternalStorageDirectory() + File.separator + "share_image.png");
				file.createNewFile();

				try (FileOutputStream fos = new FileOutputStream(file)) {
					fos.write(decodedString);
				}

				Uri uri = sharedFileUri(file);

				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
			}

			Intent chooserIntent = Intent.createChooser(intent, "공유하기");
			activity.startActivity(chooserIntent);

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Reads an integer badgeCount and forwards it to onCallBadgeCount; a missing or non-numeric
	 * value is only printed.
	 */
	@JavascriptInterface
	public void callBadge(final String jsonStr){
		try {
			int badgeCount;
			JsonObject jsonResult = stringToJson(jsonStr);
			badgeCount = jsonResult.get("badgeCount").getAsInt();
			onCallBadgeCount(badgeCount);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Writes contents to directoryName/fileName.txt under external storage, replies with the path,
	 * and opens the file in a viewer when fileShow is "1".
	 */
	@JavascriptInterface
	public void callFileWriteTXT(final String jsonStr){
		try {
			String contents, directoryName, fileName, fileShow;
			JsonObject jsonResult = stringToJson(jsonStr);
			contents = jsonResult.get("contents").getAsString();
			directoryName = jsonResult.get("directoryName").getAsString();
			fileName = jsonResult.get("fileName").getAsString();
			fileShow = jsonResult.get("fileShow").getAsString();

			try {

				File dir = new File(String.format("%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), directoryName));

				String filePath = String.format("%s/%s.txt", dir.getAbsolutePath(), fileName);

				// Both names come from the page, so the directory must resolve under external
				// storage and the file under that directory; directoryName "../x" or fileName
				// "../a" fails the check.
				if(!isInsideDirectory(Environment.getExternalStorageDirectory(), dir) || !isInsideDirectory(dir, new File(filePath))){
					callbackCommonError("파일 경로를 확인하여 주세요.");
					return;
				}

				// mkdirs also creates missing parents; its result is not checked, so a failure
				// surfaces as an IOException from the writer and is reported as an error.
				if(!dir.exists()){
					dir.mkdirs();
					System.out.println("callFileWriteTXT 폴더없음 : " + dir.exists());
				}else{
					System.out.println("callFileWriteTXT 폴더있음 : "+ filePath);
				}
				// With append false an existing file is truncated and replaced.
				try (BufferedWriter fw = new BufferedWriter(new FileWriter(filePath,false))) {
					fw.write(contents);
				}

				resultValue.clear();
				resultValue.put("path", filePath);
				returnJavaScript(returnCallback(resultValue));

				// The reply is sent before the viewer opens, so the page gets the path even if no
				// app can show the file.
				if(fileShow.equals("1")){
					showDocumentFile(dir.getAbsolutePath(), fileName+".txt");
				}

			} catch (IOException e) {

				e.printStackTrace();
				callbackCommonError(e.getMessage());
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Compares canonical paths, which resolves .. segments, and adds a trailing separator to the
	 * base so /sdcard/doc does not match /sdcard/docs/a.txt; a target equal to the base returns
	 * false.
	 */
	private static boolean isInsideDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.startsWith(prefix);
	}

	/** From Android 7 another app may only read a file through the app's file provider. */
	private Uri sharedFileUri(File file) {
		// FileProvider accepts the authority, the package name plus .fileprovider, only if a
		// provider with that authority is declared for the app.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file) : Uri.fromFile(file);
	}

	/**
	 * Picks a MIME type from the file name ending and starts a viewer only if resolveActivity
	 * finds one, so a missing viewer goes unreported.
	 */
	public void showDocumentFile(String dir, String fileName) {

		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);

		File file = new File(dir + "/" + fileName);

		Uri uri = sharedFileUri(file);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			// The viewer needs this grant to read the content URI from sharedFileUri; older
			// versions use a plain file URI.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}

		//파일 확장자별로 아래처럼 mime type 설정을 각각 다르게 해주어야 한다.

		if (fileName.endsWith("mp3")) {
			intent.setDataAndType(uri, "audio/*");
		} else if (fileName.endsWith("mp4")) {
			intent.setDataAndType(uri, "video/*");
		} else if (fileName.endsWith("jpg") || fileName.endsWith("jpeg") || fileName.endsWith("JPG") || fileName.endsWith("gif") || fileName.endsWith("png") || fileName.endsWith("bmp")) {
			intent.setDataAndType(uri, "image/*");
		} else if (fileName.endsWith("txt")) {
			intent.setDataAndType(uri, "text/*");
		} else if (fileName.endsWith("doc") || fileName.endsWith("docx")) {
			intent.setDataAndType(uri, "application/msword");
		} else if (fileName.endsWith("xls") || fileName.endsWith("xlsx")) {
			intent.setDataAndType(uri, "application/vnd.ms-excel");
		} else if (fileName.endsWith("ppt") || fileName.endsWith("pptx")) {
			intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
		} else if (fileName.endsWith("pdf")) {
			intent.setDataAndType(uri, "application/pdf");
		}

		if (intent.resolveActivity(activity.getPackageManager()) != null) {// 외부 앱을 실행할 수 있는경우
			activity.startActivity(intent);
		}
	}

	/**
	 * commit writes synchronously before the echo of key and value is sent back.
	 */
	@JavascriptInterface
	public void setString(final String jsonStr){
		try {
			String key, value;
			JsonObject jsonResult = stringToJson(jsonStr);
			key = jsonResult.get("key").getAsString();
			value = jsonResult.get("value").getAsString();
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			editor.putString(key,value);
			editor.commit();

			resultValue.clear();
			resultValue.put("key", key);
			resultValue.put("value", value);
			returnJavaScript(returnCallback(resultValue));
		}catch(Exception e){
			e.printStackTrace();
			callbackCommonError(e.getMessage());
		}
	}

	/**
	 * The value field is the default returned when key is unset; the reply holds the stored or
	 * default string.
	 */
	@JavascriptInterface
	public void getString(final String jsonStr){
		try {
			String key, deValue, outValue = "";
			JsonObject jsonResult = stringToJson(jsonStr);
			key = jsonResult.get("key").getAsString();
			deValue = jsonResult.get("value").getAsString();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			outValue = pref.getString(key,deValue);

			resultValue.clear();
			resultValue.put("key", key);
			resultValue.put("value", outValue);
			returnJavaScript(returnCallback(resultValue));
		}catch(Exception e){
			e.printStackTrace();
			callbackCommonError(e.getMessage());
		}
	}

	/**
	 * Stores the array as its JSON text under key, the format getStringArray parses back.
	 */
	@JavascriptInterface
	public void setStringArray(final String jsonStr){
		try {
			String key;
			JsonArray jsonArray;
			JsonObject jsonResult = stringToJson(jsonStr);
			key = jsonResult.get("key").getAsString();
			jsonArray = jsonResult.get("value").getAsJsonArray();

			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
			editor.putString(key,jsonArray.toString());
			editor.commit();

			resultValue.clear();
			resultValue.put("key", key);
			resultValue.put("value", jsonArray);
			returnJavaScript(returnCallback(resultValue));
		}catch(Exception e){
			e.printStackTrace();
			callbackCommonError(e.getMessage());
		}
	}

	@JavascriptInterface
	public void getStringArray(final String jsonStr){
		try {
			String key;
			JsonObject jsonResult = stringToJson(jsonStr);
			key = jsonResult.get("key").getAsString();
			String deValue = jsonResult.get("value").getAsString();
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
			String json = pref.getString(key,deValue);

			// The stored text or the default must be a JSON array such as ["a","b"]; anything else
			// throws and is reported as an error, and elements are read as strings, so [1,2] comes
			// back as "1","2".
			JSONArray jsonArray = new JSONArray(json);
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < jsonArray.length(); i++) {
				list.add(jsonArray.getString(i));
			}

			resultValue.clear();
			resultValue.put("key", key);
			resultValue.put("value", list);
			returnJavaScript(returnCallback(resultValue));
		}catch(Exception e){
			e.printStackTrace();
			callbackCommonError(e.getMessage());
		}
	}


	/**
	 * Shared reply helpers: cancel and error use their own builders, while success sends an empty
	 * result map.
	 */
	public void callbackCommonUserCancel(){
		returnJavaScript(userCancelReturnCallback());
	}

	public void callbackCommonError(String errorMessage){
		returnJavaScript(errorReturnCallback(errorMessage));
	}

	public void callbackCommonSuccess(){
		resultValue.clear();
		returnJavaScript(returnCallback(resultValue));
	}

	/**
	 * Called by ExtWebViewClient on page start and finish; both only forward to the host listeners
	 * when they are set.
	 */
	public void callWebviewStart() {
		if(onCallWebviewPageStartListener!=null) onCallWebviewPageStartListener.onCallWebviewPageStart();
	}

	public void callWebviewFinish() {
		if(onCallWebviewPageFinishListener!=null) onCallWebviewPageFinishListener.onCallWebviewPageFinish();
	}

	public void onCallBadgeCount(int badgeCount) {
		if(onCallBadgeCountListener!=null) onCallBadgeCountListener.onCallBadgeCount(badgeCount);
	}

	@JavascriptInterface
	public String Test(){
		return "TestCallback";
	}

}
