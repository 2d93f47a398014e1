/*
 * Gathers handset details (model, maker, OS release, a stable device UUID, the line number and a
 * stored push key) and posts them as a form to a device-registration endpoint. deviceInfo is the
 * entry point: it reads each value through getDeviceUUID, getPhoneNumber and the preferences
 * wrapper, then hands them to sendToServer, which runs the network call on a new thread.
 * sendPushToServer is a separate path that packs an index, push token and device key into a JSON
 * string inside one form field and posts it asynchronously, logging the reply. The constructor
 * must run first, since the preferences wrapper and the identifier lookups both use its Context.
 */
package com.zenberia.egomoney.service;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenberia.android.api.util.SPUtilManager;
import com.zenberia.egomoney.SettingValue;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfoService {

    Context context;

    SPUtilManager spUtilManager;

    private static final String TAG = "DeviceInfoService";

    SettingValue sv = new SettingValue();

    /**
     * The preferences wrapper is built from this same Context, so deviceInfo reads PUSH_KEY from
     * that context's stored values.
     */
    public DeviceInfoService(Context context) {
        this.context = context;
        spUtilManager = new SPUtilManager(context);
    }

    /*기기 정보*/
    public void deviceInfo() {

        // getDeviceUUID and getPhoneNumber run here for logging and again below for sending; in
        // getDeviceUUID's random branch the logged and sent UUIDs differ.
        Log.d(TAG, Build.MODEL); // 기종
        Log.d(TAG, Build.MANUFACTURER); // 제조사
        Log.d(TAG, getDeviceUUID(context)); // uuid
        Log.d(TAG, "phoneNumber ::: " + getPhoneNumber(context)); // 핸드폰 번호
        Log.d(TAG, Build.VERSION.RELEASE); // 안드로이드 버전

        Log.d(TAG,"패키지명 : "+context.getPackageName());

        String mPhoneNumber = getPhoneNumber(context);
        String mAndroidVersion = Build.VERSION.RELEASE;
        String mUUID = getDeviceUUID(context);
        String mManu = Build.MANUFACTURER;
        String mModel = Build.MODEL;
        // When no PUSH_KEY has been stored yet, an empty string is sent as PUSH_REG_ID.
        String mPushKey = spUtilManager.getValue("PUSH_KEY","");
        String mApptClient = "EGOMONEY";

        // OS is fixed to "Android" and APP_KEY to the constant above; all eight parameters are
        // Strings, so the argument order must match sendToServer's list or fields swap silently.
        sendToServer(mPhoneNumber, "Android", mAndroidVersion, mUUID, mManu, mModel, mPushKey, mApptClient);
    }

    /**
     * UTF-8 must be supported on every Java platform, so the catch that wraps
     * UnsupportedEncodingException in a RuntimeException is not expected to run.
     */
    public String getDeviceUUID(Context pContext) {
        final String android_id = Settings.Secure.getString(pContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID uuid = null;
        try {
            // Builds a name-based UUID, so the same ANDROID_ID or device ID gives the same UUID on
            // every call. A missing ANDROID_ID falls back to the device ID. Only when both are
            // unusable is a random UUID made, and that changes each call.
            if (android_id != null && !"9774d56d682e549c".equals(android_id)) {
                uuid = UUID.nameUUIDFromBytes(android_id.getBytes("utf8"));
            } else {
                // Reached only when ANDROID_ID is null or equals the string excluded above.
                final String deviceId = ((TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                uuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
            }
        } catch (UnsupportedEncodingException pE) {
            throw new RuntimeException(pE);
        }
        return uuid.toString();
    }

    /**
     * Returns the line number, else the SIM serial number, else an empty string; any exception,
     * such as a missing permission or a null TelephonyManager, is printed and leaves the result
     * empty.
     */
    public String getPhoneNumber(Context pContext) {
        TelephonyManager telephonyManager;
        String mPhone = "";
        try {
            telephonyManager = (TelephonyManager) pContext.getSystemService(Context.TELEPHONY_SERVICE);
            // An empty but non-null line number counts as found and stops the fallback to the SIM
            // serial.
            if (telephonyManager.getLine1Number() != null) {
                mPhone = telephonyManager.getLine1Number();
            } else if (telephonyManager.getSimSerialNumber() != null) {
                mPhone = telephonyManager.getSimSerialNumber();
            }
        } catch (Exception pE) {
            pE.printStackTrace();
        }
        return mPhone;
    }

    /*서버로 보내는 작업*/
    /*OkHttp 사용*/
    private void sendToServer(String pPhoneNumber, String pOS, String pOS_VERSION, String pDEVICE_UUID, String pManufactuser, String mModel, String PushKey, String pApptClient) {
        // Each call builds its own OkHttpClient with default settings.
        OkHttpClient client = new OkHttpClient();

        // OkHttp's FormBody.Builder.add throws on a null value; getPhoneNumber and the PUSH_KEY
        // default return empty strings instead of null, which keeps those two fields valid.
        FormBody formBody = new FormBody.Builder()
                .add("PHONE_NUMBER", pPhoneNumber)
                .add("OS", pOS)
                .add("OS_VERSION", pOS_VERSION)
                .add("DEVICE_UUID", pDEVICE_UUID)
                .add("MANUFACTUSER", pManufactuser)
                .add("MODEL", mModel)
                .add("PUSH_REG_ID", PushKey)
                .add("APP_KEY", pApptClient)
                .build();
        final Request request = new Request.Builder()
                .url("https://api.pushapp.example"+"/TWOAPPBASE/deviceInfo")
                .post(formBody)
                .build();

        String senderToURL = "https://api.pushapp.example"+"/TWOAPPBASE/deviceInfo";

        Log.d(TAG, "senderToURL : "+senderToURL);

        // The blocking execute runs on a new thread because Android throws
        // NetworkOnMainThreadException for network calls on the main thread; the response is
        // closed to release the connection, its status is ignored, and an IOException is only
        // printed.
        new Thread() {
            @Override
            public void run() {
                try {
                    client.newCall(request).execute().close();
                } catch (IOException pE) {
                    pE.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Example: mIdx "7", token "t", key "k" sends P_ARR as a JSON object holding P_IDX "7",
     * P_PUSH_TOKEN "t", P_DEVICE_KEY "k" and the fixed P_MOBILE_TYPE "A", next to P_NAME set to
     * GB.
     */
    public void sendPushToServer(String GB, String mIdx, String mPushToken, String mDevKey) {

        final OkHttpClient client = new OkHttpClient();
        FormBody body = null;
        JSONObject jObjData = null;

        try {
            // JSONObject.put with a null value removes the key, so a null argument leaves that
            // field out of P_ARR instead of failing.
            jObjData = new JSONObject();
            jObjData.put("P_IDX", mIdx);
            jObjData.put("P_PUSH_TOKEN", mPushToken);
            jObjData.put("P_DEVICE_KEY", mDevKey);
            jObjData.put("P_MOBILE_TYPE", "A");

            // GB must be non-null, since OkHttp's form builder throws on a null value.
            body = new FormBody.Builder()
                    .add("P_NAME", GB)
                    .add("P_ARR", String.valueOf(jObjData))
                    .build();

            String senderToURL = "https://api.pushapp.example";

            Log.e(TAG, "senderToURL : "+senderToURL);

            final Request request = new Request.Builder()
                    .url("https://api.pushapp.example")
                    .post(body)
                    .build();

            // enqueue runs the call on OkHttp's dispatcher thread, so this method returns before
            // the reply and both callbacks run off the main thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException pE) {
                    Log.e(TAG, "OkHttpClient onFailure : " + pE.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    Log.e(TAG, "OkHttpClient onResponse : " + response);

                    // The body is read before the success check, so it is consumed on every
                    // response; string() reads the body fully and closes it.
                    String strReceive = response.body().string();
                    if (response.isSuccessful()) {
                        Log.e(TAG, "OkHttpClient onResponse response : " + strReceive);

                    }
                }
            });

        } catch (JSONException pE) {
            pE.printStackTrace();
        }

    }


}
