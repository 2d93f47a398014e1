/*
 * Keeps one replaceable slot per app callback the page can trigger: nine listener interfaces, a
 * protected field for each, and a setter that fills it. When the page makes a matching call, the
 * bridge calls whatever listener sits in that slot, so the app sets it beforehand for the call to
 * be reached. Every slot starts null, and each holds a single listener, so a second set call
 * replaces the first rather than adding to it.
 */
package com.zenberia.android.api.webview;

/**
 * Listeners the app hands to the bridge; each bridge call that needs the app reaches its listener.
 */
public class AndroidAction {

	public interface OnUUIDInfoListener {
		void onUUIDInfo();
	}

	public interface OnSelectGalleryListener {
		void onSelectGallery();
	}

	public interface OnCallKakaoLoginListener {
		void onCallKakaoLogin();
	}

	public interface OnCallFaceBookLoginListener {
		void onCallFaceBookLogin();
	}

	public interface OnCallGoogleLoginListener {
		void onCallGoogleLogin();
	}

	public interface OnCallGoogleLogoutListener {
		void onCallGoogleLogout();
	}

	public interface OnCallWebviewPageStartListener {
		void onCallWebviewPageStart();
	}

	public interface OnCallWebviewPageFinishListener {
		void onCallWebviewPageFinish();
	}

	/**
	 * The only listener here that receives a value, an int count; the other eight take no
	 * arguments.
	 */
	public interface OnCallBadgeCountListener {
		void onCallBadgeCount(int count);
	}

	/**
	 * Null until the matching setter runs; nothing in this class supplies a default.
	 */
	protected OnUUIDInfoListener				onUUIDInfoListener;
	protected OnSelectGalleryListener			onSelectGalleryListener;
	protected OnCallKakaoLoginListener			onCallKakaoLoginListener;
	protected OnCallFaceBookLoginListener		onCallFaceBookLoginListener;
	protected OnCallGoogleLoginListener			onCallGoogleLoginListener;
	protected OnCallGoogleLogoutListener		onCallGoogleLogoutListener;
	protected OnCallWebviewPageStartListener	onCallWebviewPageStartListener;
	protected OnCallWebviewPageFinishListener	onCallWebviewPageFinishListener;
	protected OnCallBadgeCountListener			onCallBadgeCountListener;

	/**
	 * Each setter stores its argument as given, so passing null empties the slot again.
	 */
	public void setOnUUIDInfoListener(OnUUIDInfoListener listener) {
		onUUIDInfoListener = listener;
	}

	public void setOnSelectGalleryListener(OnSelectGalleryListener listener) {
		onSelectGalleryListener = listener;
	}

	public void setOnCallKakaoLoginListener(OnCallKakaoLoginListener listener) {
		onCallKakaoLoginListener = listener;
	}

	public void setOnCallFaceBookLoginListener(OnCallFaceBookLoginListener listener) {
		onCallFaceBookLoginListener = listener;
	}

	public void setOnCallGoogleLoginListener(OnCallGoogleLoginListener listener) {
		onCallGoogleLoginListener = listener;
	}

	public void setOnCallGoogleLogoutListener(OnCallGoogleLogoutListener listener) {
		onCallGoogleLogoutListener = listener;
	}

	public void setOnCallWebviewPageStartListener(OnCallWebviewPageStartListener listener) {
		onCallWebviewPageStartListener = listener;
	}

	public void setOnCallWebviewPageFinishListener(OnCallWebviewPageFinishListener listener) {
		onCallWebviewPageFinishListener = listener;
	}

	public void setOnCallBadgeCountListener(OnCallBadgeCountListener listener) {
		onCallBadgeCountListener = listener;
	}
}
