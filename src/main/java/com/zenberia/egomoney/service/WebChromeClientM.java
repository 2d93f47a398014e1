/*
 * Keeps the WebView's pending file callback in a public field and opens a chooser listing a
 * content picker. When a camera app is present and a temp image file can be made, the chooser also
 * offers a camera capture into that file. The file's file: URI is kept in mCameraPhotoPath, so the
 * result handler can answer with it when the camera returns no data. Only one Uri[] callback is
 * kept at a time.
 */
package com.zenberia.egomoney.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;

/**
 * Answers the page's file inputs with a chooser started for request code 1; MainActivity's
 * onActivityResult hands the answer to the kept callback.
 */
public class WebChromeClientM extends WebChromeClient {

	public static final int						FILE_CHOOSER_REQUEST = 1;

	Activity									activity;

	public ValueCallback<Uri[]>					mFilePathCallback;
	public ValueCallback<Uri>					mUploadMessage;
	public String								mCameraPhotoPath;

	public WebChromeClientM(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
		// An earlier chooser still waiting is answered with null, which the WebView takes as
		// cancelled, before its callback is replaced.
		if (mFilePathCallback != null) {
			mFilePathCallback.onReceiveValue(null);
		}
		mFilePathCallback = filePathCallback;
		// Cleared so that a path from an earlier capture is never taken as this chooser's answer.
		mCameraPhotoPath = null;

		Intent[] cameraIntents = new Intent[0];
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
			try {
				File photoFile = File.createTempFile("IMG_", ".jpg", activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES));
				// An absolute path /x/IMG_1.jpg is kept as file:/x/IMG_1.jpg, which Uri.parse
				// reads back as a file URI.
				mCameraPhotoPath = "file:" + photoFile.getAbsolutePath();
				takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				cameraIntents = new Intent[]{ takePictureIntent };
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Intent chooserIntent = Intent.createChooser(contentIntent(), "파일 선택");
		chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents);
		activity.startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST);
		return true;
	}

	/** The pre-Lollipop WebView's call. */
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		mUploadMessage = uploadMsg;
		activity.startActivityForResult(Intent.createChooser(contentIntent(), "파일 선택"), FILE_CHOOSER_REQUEST);
	}

	private Intent contentIntent() {
		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("*/*");
		return contentSelectionIntent;
	}
}
