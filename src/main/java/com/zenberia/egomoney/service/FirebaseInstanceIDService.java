/*
 * Handles FCM registration-token refreshes: when Firebase reports a new token, onTokenRefresh
 * reads it from FirebaseInstanceId and posts it as one "Token" form field to a server endpoint.
 * The upload is synchronous, so it blocks whichever thread calls onTokenRefresh until the server
 * answers or fails.
 */
package com.zenberia.egomoney.service;

import android.content.Context;
import android.util.Log;

import com.zenberia.android.api.util.SPUtilManager;
import com.zenberia.egomoney.SettingValue;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class FirebaseInstanceIDService extends FirebaseInstanceIdService {

    private static final String TAG = "FirebaseIIDService";

    Context context;

    SettingValue sv = new SettingValue();

    SPUtilManager spUtilManager;

    /**
     * Android creates services through the no-argument constructor; the Context one only fills the
     * context field.
     */
    public FirebaseInstanceIDService(){}

    public FirebaseInstanceIDService(Context context) {
        this.context = context;
    }

    @Override
    public void onTokenRefresh() {
        //Get hold of the registration token
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        //Log the token
        Log.d(TAG, "Refreshed token: " + refreshedToken);
        // getToken can return null before a token exists, and a null token makes OkHttp's form
        // builder throw a NullPointerException.
        sendRegistrationToServer(refreshedToken);

    }

    private void sendRegistrationToServer(String token) {

        String senderToURL = "https://api.pushapp.example"+"/putPushToken";

        OkHttpClient client = new OkHttpClient();

        FormBody formBody = new FormBody.Builder()
                .add("Token", token)
                .build();

        //Create request
        final Request request = new Request.Builder()
                .url(senderToURL)
                .post(formBody)
                .build();

        try {
            // The response is closed without being read; a network failure is printed and the
            // token is not sent again.
            client.newCall(request).execute().close();
        } catch (IOException pE) {
            pE.printStackTrace();
        }

    }

}
