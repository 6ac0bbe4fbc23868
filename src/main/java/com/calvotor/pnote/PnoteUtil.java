/*
 * Links a Unity game to a push-notification web API and shows Android notifications. Each server
 * call builds a sorted parameter map on a new thread, adds the Firebase instance id where the API
 * needs a device, and hands the map to post. post signs the request with OAuth 1.0 HMAC-SHA1 using
 * the static appId and secretKey, and echoes bodies and results to the Unity object "Pnote"
 * through UnitySendMessage. Those statics, with baseUrl and apiVersion, are shared by all calls,
 * so registDevice or useDefinition must fill them before any post runs. Opening a notification
 * stores its mid, and the next registration reads, clears and reports it; local pushes are alarms
 * aimed at PnoteLocalPushReceiver.
 */
package com.calvotor.pnote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Base64;
import android.util.Log;

import com.calvotor.sgn.dev.plugin.pnote.PnoteDefinitionInterface;
import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class PnoteUtil {

    /**
     * Log tag used by every Log call in this class.
     */
    public static final String TAG = "Pnote";
    /**
     * Name of the Unity GameObject that every UnitySendMessage here targets; Unity delivers these
     * callbacks only if a GameObject with this name and the matching methods exists.
     */
    public static final String PNOTE_GAMEOBJECT_NAME = "Pnote";

    /**
     * Default root that post puts directly in front of paths such as "device/regist", so any
     * replacement must end with "/".
     */
    protected static final String BASE_URL = "https://push-api.example/";
    /**
     * Default value for the api_version field that post adds to every request, unless
     * useDefinition replaces it.
     */
    protected static final String API_VERSION = "1.10.1";

    /**
     * Set by the five-argument registDevice before it starts its worker, and cleared in that
     * worker's finally block.
     */
    protected static boolean isRegisting;

    /**
     * Intent extra keys that generateNotification writes and handleIntent reads back, so both
     * sides must use the same strings.
     */
    private static final String NOTIFICATION_KEY_LAUNCH = "com.calvotor.pnote.launch";
    private static final String NOTIFICATION_KEY_MID = "com.calvotor.pnote.mid";
    /**
     * Fixed channel id, so calling createChannel for each notification reuses one channel instead
     * of adding new ones.
     */
    private static final String PNOTE_CHANNEL_ID = "com.calvotor.pnote.channel";
    /**
     * Fallback channel name and description, kept unless the app defines the string resources
     * pnote_channel_name or pnote_channel_description.
     */
    private static final String PNOTE_CHANNEL_NAME = "プッシュ通知";
    private static final String PNOTE_CHANNEL_DESCRIPTION = "プッシュ配信のお知らせです。";

    /**
     * When true, generateNotification returns without showing anything; set through
     * hideNotification(boolean).
     */
    private static boolean hideNotification;

    // The push API's address: BASE_URL unless set here or by SetDefinition.
    private static String baseUrl = BASE_URL;
    /**
     * Sent as api_version by post; starts as API_VERSION and is overwritten by each useDefinition
     * call.
     */
    private static String apiVersion = API_VERSION;

    /**
     * Only lasts until the next useDefinition call, because that copies the definition's base URL
     * over this value.
     */
    public static void setBaseURL(String url) {
        baseUrl = url;
    }

    /**
     * Null until SetDefinition runs; useDefinition reads it, so every Context overload requires
     * SetDefinition to have been called first.
     */
    private static PnoteDefinitionInterface definition;

    /**
     * The GCM plug-in's settings (PnoteHandler): the app's id and secret that its posts sign
     * with and the push API's address and version, read when each call with a Context runs, as
     * Unity may set them after start; and the NoahID registDevice(Context, String) sends.
     */
    public static void SetDefinition(PnoteDefinitionInterface definition) {
        PnoteUtil.definition = definition;
        // noahId is copied once here; a later setNoahID call replaces it for the next
        // registDevice(Context, String).
        noahId = definition.getNoahID();
    }

    /**
     * Copies the four settings that post reads into the shared statics, replacing anything set
     * earlier by setBaseURL or the five-argument registDevice.
     */
    private static void useDefinition() {
        appId = definition.getAppID();
        secretKey = definition.getSecretKey();
        baseUrl = definition.getBaseURL();
        apiVersion = definition.getAPIVersion();
    }

    /**
     * The stored guid is read only by registDevice(Context, String); the five-argument form takes
     * its own guid.
     */
    public static void setGUID(String guid) {
        PnoteUtil.guid = guid;
    }

    public static void setNoahID(String noahId) {
        PnoteUtil.noahId = noahId;
    }

    public static void hideNotification(boolean flg) {
        hideNotification = flg;
    }

    /**
     * Reads the cached Firebase token on the calling thread; getToken gives null while no token
     * exists yet, and then Unity gets no callback at all.
     */
    public static void requestDeviceToken() {
        Log.d(TAG, "requestDeviceToken");
        String deviceToken = FirebaseInstanceId.getInstance().getToken();
        if (deviceToken != null) {
            UnityPlayer.UnitySendMessage(PNOTE_GAMEOBJECT_NAME, "OnDeviceTokenReceived", deviceToken);
        }
    }

    /**
     * Unity entry point: it stores the credentials and registers on a new thread, using the
     * current Unity activity as Context. baseUrl and apiVersion are not touched here, so they keep
     * whatever setBaseURL or the last useDefinition left.
     */
    public static synchronized void registDevice(final String deviceToken,
                                                 String appId,
                                                 String secretKey,
                                                 final String guid,
                                                 final String noahId) {

        // This guard stops overlapping registrations. The flag is cleared on the worker thread
        // whatever happens there, so a second call only goes through after the first one has ended.
        if (isRegisting) {
            Log.d(TAG, "isRegisting");
            return;
        }

        // Credentials are stored before the flag is set and the thread starts, so the worker's
        // post signs with these values.
        PnoteUtil.appId = appId;
        PnoteUtil.secretKey = secretKey;
        isRegisting = true;

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs the shared registration with the explicit guid and noahId instead of
                    // the stored ones.
                    registDevice(getContext(), deviceToken, guid, noahId);
                } finally {
                    isRegisting = false;
                }
            }
        });
        th.start();
    }

    /**
     * The GCM plug-in's registration, called on its own worker thread with the GUID and NoahID
     * stored by setGUID and setNoahID; true when the server took it.
     */
    public static boolean registDevice(Context context, String deviceToken) {
        // Loads the definition first, so this path signs with the definition's credentials and
        // posts to its URL.
        useDefinition();
        return registDevice(context, deviceToken, guid, noahId);
    }

    /**
     * Builds the registration fields and posts them. It returns false without posting when there
     * is no instance id; otherwise the result depends on whether post returned a body.
     */
    private static boolean registDevice(Context context, String deviceToken, String guid, String noahId) {
        // A TreeMap keeps keys in alphabetical order, which matches the order used when the
        // request is signed.
        Map<String, String> params = new TreeMap<>();

        // デバイスID
        String uid = getDeviceId();
        if (uid == null) {
            // デバイスID無し
            return false;
        }
        params.put("device_id", uid);

        // デバイストークン
        params.put("device_token", deviceToken);

        // アプリバージョン
        params.put("app_version", getApplicationVersionName(context));

        // Noah ID
        if (noahId != null && !noahId.isEmpty()) {
            params.put("noah_id", noahId);
        }

        // GUID
        if (guid != null && !guid.isEmpty()) {
            params.put("guid", guid);
        }

        // プラットホーム     2=Android
        params.put("os", "2");

        // OSバージョン
        params.put("os_version", Build.VERSION.RELEASE);

        // デバイスのタイムゾーン
        SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.US);
        sdf.setTimeZone(TimeZone.getDefault());
        String timezone = sdf.format(new Date());
        params.put("timezone", timezone);

        // デバイスの表示言語
        params.put("language", getLanguage());

        String response;
        try{
            // post throws only for failures such as a bad URL, signing or writing the body. An
            // HTTP error status is caught inside post and returns null, so that case reaches
            // OnDeviceTokenRegistered with a null response rather than OnDeviceTokenReceiveError.
            response = post("device/regist", params);
            UnityPlayer.UnitySendMessage(PNOTE_GAMEOBJECT_NAME, "OnDeviceTokenRegistered", response);
        }catch (Exception e) {
            response = null;
            Log.e(TAG, e.getMessage(), e);
            UnityPlayer.UnitySendMessage(PNOTE_GAMEOBJECT_NAME, "OnDeviceTokenReceiveError", e.getMessage());
        }

        // The stored mid is reported only once: getMid removes it.
        //プッシュ通知の開封通知
        String mid = getMid(context);
        if (mid != null) {
            // sendMessageCounter starts its own thread, so this method returns before the counter
            // request is sent.
            sendMessageCounter(mid);
        }

        // post answers null when the server refused the request.
        return response != null;
    }

    // The plug-in's form, called on its worker thread: the device is the one registDevice
    // registered, named by its instance id as there.
    public static void unregistDevice(Context context, String registrationId) {
        // The registrationId argument is not passed on; the device is identified by the instance
        // id inside unregistDevice().
        useDefinition();
        unregistDevice();
    }

    /**
     * Signs with whatever appId and secretKey the statics hold when the thread runs, and skips the
     * request when there is no instance id.
     */
    public static void unregistDevice() {

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                String uid = getDeviceId();
                if (uid == null) {
                    // デバイスID無し
                    return;
                }

                TreeMap<String, String> params = new TreeMap<>();
                params.put("device_id", uid);
                try {
                    //削除はレスポンスに興味がない
                    post("device/unregist", params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        th.start();
    }

    /**
     * Sends a message to the receivers listed in to, on a new thread, ignoring the response. If
     * urlEncode throws, the message key is left out and the rest is still posted.
     */
    public static void sendMessage(final String from,
                                   final String to,
                                   final String message,
                                   final String launchOption) {

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = new TreeMap<>();

                params.put("sender_guid", from);
                params.put("receiver_guids", to);
                params.put("launch", launchOption);
                try {
                    // The message is percent-encoded here and again by retrieveParams in post, so
                    // the body carries it encoded twice: a space becomes "%20", then "%2520".
                    params.put("message", urlEncode(message));
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                // 表示言語
                params.put("language", getLanguage());
                // デバイスのタイムゾーン
                SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getDefault());
                String timezone = sdf.format(new Date());
                params.put("timezone", timezone);

                try {
                    //送信もレスポンスに興味がない
                    post("message/regist", params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        th.start();
    }

    /**
     * Same request as sendMessage, to the same "message/regist" path, but the receivers are given
     * in receiver_noahids instead of receiver_guids.
     */
    public static void sendMessageToNoahIds(final String from,
                                            final String to,
                                            final String message,
                                            final String launchOption) {

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = new TreeMap<>();

                params.put("sender_guid", from);
                params.put("receiver_noahids", to);
                params.put("launch", launchOption);
                try {
                    params.put("message", urlEncode(message));
                } catch (UnsupportedEncodingException e) {
                    Log.e(TAG, e.getMessage(), e);
                }

                // 表示言語
                params.put("language", getLanguage());
                // デバイスのタイムゾーン
                SimpleDateFormat sdf = new SimpleDateFormat("Z", Locale.getDefault());
                sdf.setTimeZone(TimeZone.getDefault());
                String timezone = sdf.format(new Date());
                params.put("timezone", timezone);

                try {
                    //送信もレスポンスに興味がない
                    post("message/regist", params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        th.start();
    }

    public static void sendMessageCounter(Context context, String mid) {
        // Loads the definition first so the counter post has credentials and a URL even when no
        // registration ran in this process.
        useDefinition();
        sendMessageCounter(mid);
    }

    /**
     * Reports that the message mid was opened, on a new thread; nothing is sent when the device
     * has no instance id.
     */
    public static void sendMessageCounter(final String mid) {

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = new TreeMap<>();

                params.put("mid", mid);

                // プラットホーム     2=Android
                params.put("os", "2");

                String uid = getDeviceId();
                if (uid == null || uid.equals("")) {
                    // デバイスID無し
                    return;
                }
                params.put("device_id", uid);

                try {
                    //送信もレスポンスに興味がない
                    post("message/counter", params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        th.start();
    }

    /**
     * Posts the tags string for this device, adding guid only when it is non-empty.
     */
    public static void registTags(final String tags, final String guid) {

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = new TreeMap<>();

                params.put("tags", tags);

                String uid = getDeviceId();
                if (uid == null || uid.equals("")) {
                    // デバイスID無し
                    return;
                }
                params.put("device_id", uid);

                if (guid != null && !guid.equals("")) {
                    params.put("guid", guid);
                }

                try {
                    //送信もレスポンスに興味がない
                    post("tag/regist", params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        th.start();
    }

    /**
     * Posts the tags string plus one numbered field per array entry. Index 0 becomes tag1, so {5,
     * -1} sends tag1=5 and tag2=""; a negative value clears that slot.
     */
    public static void registTags(final String tags, final int[] tag, final String guid) {

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = new TreeMap<>();

                params.put("tags", tags);

                // tag is dereferenced on the worker thread, so the array must be non-null and must
                // not change before the thread runs.
                for(int i=0; i<tag.length; i++){
                    String tagVal = String.valueOf(tag[i]);
                    if (tag[i] < 0){
                        tagVal = "";
                    }
                    params.put("tag"+(i+1), tagVal);
                }

                String uid = getDeviceId();
                if (uid == null || uid.equals("")) {
                    // デバイスID無し
                    return;
                }
                params.put("device_id", uid);

                if (guid != null && !guid.equals("")) {
                    params.put("guid", guid);
                }

                try {
                    //送信もレスポンスに興味がない
                    post("tag/regist", params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        th.start();
    }

    /**
     * Sets one numbered tag. index is used as given, so callers pass the 1-based slot: index 3
     * writes tag3. The tags field is not sent, and a negative tag sends "".
     */
    public static void registSingleTag(final int tag, final int index, final String guid) {

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = new TreeMap<>();

                String tagVal = String.valueOf(tag);
                if (tag < 0){
                    tagVal = "";
                }
                params.put("tag"+index, tagVal);

                String uid = getDeviceId();
                if (uid == null || uid.equals("")) {
                    // デバイスID無し
                    return;
                }
                params.put("device_id", uid);

                if (guid != null && !guid.equals("")) {
                    params.put("guid", guid);
                }

                try {
                    //送信もレスポンスに興味がない
                    post("tag/regist", params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        th.start();
    }

    /**
     * Posts a notification definition: send_os and message, plus every key of the optionalParams
     * JSON object. Keys from the JSON are put after the fixed ones, so a JSON "message" key
     * replaces the argument.
     */
    public static void registNotification(final String message, final String sendOs, final String optionalParams) {

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = new TreeMap<>();

                params.put("send_os", sendOs);
                params.put("message", message);
                try {
                    // If optionalParams is not valid JSON, the stack trace is printed and only
                    // send_os and message are posted.
                    JSONObject json = new JSONObject(optionalParams);
                    Iterator<String> iter = json.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        try {
                            Object value = json.get(key);
                            // Only the empty string is skipped; other values go through toString,
                            // so 3 becomes "3" and a nested object becomes its JSON text.
                            if (!"".equals(value)) {
                                params.put(key, value.toString());
                            }
                        } catch(JSONException e){
                            //valueが取れなかったら無視
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Log.d(TAG, "params:");
                for (Map.Entry<String, String> item : params.entrySet()) {
                    Log.d(TAG, "   " + item.getKey() + " :" + item.getValue());
                }

                try {
                    //登録はレスポンスに興味なし
                    post("notification/regist", params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        th.start();
    }

    /**
     * Posts a listing request with by and status. Only start, end and page are copied from
     * optionalParams, each only when present and non-empty; other keys are ignored. The response
     * is discarded.
     */
    public static void listNotification(final String by, final String status, final Map<String, String> optionalParams) {

        Thread th = new Thread(new Runnable() {
            @Override
            public void run() {

                Map<String, String> params = new TreeMap<>();

                params.put("by", by);
                params.put("status", status);
                //パラメータ指定があれば取り出す
                String[] keys = {"start", "end", "page"};
                for (int i = 0; i < keys.length; i++) {
                    // optionalParams is used without a null check, so callers pass an empty map
                    // when there are no options.
                    if (optionalParams.containsKey(keys[i])) {
                        if (!"".equals(optionalParams.get(keys[i]))) {
                            params.put(keys[i], optionalParams.get(keys[i]));
                        }
                    }
                }
                Log.d(TAG, "params:");
                for (Map.Entry<String, String> item : params.entrySet()) {
                    Log.d(TAG, "   " + item.getKey() + " :" + item.getValue());
                }

                try {
                    //送信もレスポンスに興味がない
                    post("notification/list", params);
                } catch (InvalidKeyException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    Log.e(TAG, e.getMessage(), e);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        });
        th.start();
    }

    /**
     * Signs and sends one form POST. It returns the response body with its lines joined, or null
     * when the server answered with an error status. Signing, URL or write failures propagate as
     * exceptions.
     */
    public static String post(
            String api, Map<String, String> params)
            throws InvalidKeyException, NoSuchAlgorithmException, IOException {

        // POSTパラメータにアプリIDを追加
        params.put("app_id", appId);
        // 利用するApi仕様に合わせる
        params.put("api_version", apiVersion);

        URL url = new URL(baseUrl + api);
        String method = "POST";
        Map<String, String> oauthHeaderParams = new TreeMap<>();
        // addOAuthParams fills the map it is given and returns the same map.
        oauthHeaderParams = addOAuthParams(oauthHeaderParams);
        // The signature covers the OAuth fields and the body fields together, sorted by key, as
        // OAuth 1.0 requires for a form-encoded body.
        Map<String, String> paramsForSignature = new TreeMap<>();
        paramsForSignature.putAll(oauthHeaderParams);
        paramsForSignature.putAll(params);

        String signatureBaseString = createSignatureBaseString(method, url.toString(), paramsForSignature);
        // The 20-byte HMAC-SHA1 digest Base64-encodes to 28 characters; NO_WRAP stops a trailing
        // newline from ending up inside the header.
        String signature = Base64.encodeToString(encryptHmacSha1(secretKey, signatureBaseString), Base64.NO_WRAP);
        // The signature is added only after it is computed, so it is never part of its own input;
        // the header carries only the oauth_ fields.
        oauthHeaderParams.put("oauth_signature", signature);
        String oauthHeader = createAuthorizationHeader(oauthHeaderParams);
        // The body uses the same encoding as the signature's parameter string, so the server can
        // rebuild the same base string from it.
        String body = retrieveParams(params);

        Log.d(TAG, "BASE          :" + baseUrl);
        Log.d(TAG, "POST          :" + api);
        Log.d(TAG, "BODY          :" + body);
        Log.d(TAG, "AUTHORIZATION :" + oauthHeader);

        // for debug
        UnityPlayer.UnitySendMessage(PNOTE_GAMEOBJECT_NAME, "OnPnoteDebugMessage", body);

        HttpURLConnection connection = (HttpURLConnection)url.openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.addRequestProperty("Authorization", oauthHeader);
        connection.addRequestProperty("Accept", "*/*");

        // bodyを設定
        PrintStream ps = new PrintStream(connection.getOutputStream());
        ps.print(body);
        ps.close();
        connection.connect();

        String line;
        String response;
        try {
            BufferedReader in;
            in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            response = "";
            // readLine drops line endings, so a multi-line response is returned joined with no
            // separators.
            while ((line = in.readLine()) != null) {
                response += line;
            }
            in.close();

            Log.d(TAG, "RESPONSE    :" + connection.getResponseCode() + " : " + response);
            // for debug
            UnityPlayer.UnitySendMessage(PNOTE_GAMEOBJECT_NAME, "OnPnoteDebugMessage", response);

        } catch(IOException e) {
            // Only logs and forwards the error body; response is null after this branch either
            // way.
            try {
                int code = connection.getResponseCode();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getErrorStream()));
                String error = "";
                while ((line = in.readLine()) != null) {
                    error += line;
                }
                in.close();

                Log.e(TAG, "RESPONSE    :" + code + " : " + error);
                // for debug
                UnityPlayer.UnitySendMessage(PNOTE_GAMEOBJECT_NAME, "OnPnoteDebugMessage", error);

            } catch(IOException e1) {
                Log.e(TAG, e1.getMessage(), e1);
                UnityPlayer.UnitySendMessage(PNOTE_GAMEOBJECT_NAME, "OnPnoteDebugMessage", e1.getMessage());
            }
            response = null;
        }
        connection.disconnect();

        return response;
    }

    // パラメータをOAuth用に変換
    private static Map<String, String> addOAuthParams(Map<String, String> params) {
        // The consumer key is the appId. The timestamp is in seconds, so 1700000000123 ms becomes
        // "1700000000", and the random UUID nonce makes each request unique. No token field is
        // sent.
        params.put("oauth_consumer_key", appId);
        params.put("oauth_signature_method", "HMAC-SHA1");
        params.put("oauth_timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        params.put("oauth_nonce", String.valueOf(UUID.randomUUID()));
        params.put("oauth_version", "1.0");
        return params;
    }

    // データ生成
    private static byte[] encryptHmacSha1(String key, String str)
            throws NoSuchAlgorithmException, InvalidKeyException, UnsupportedEncodingException {
        // The key is the encoded secret followed by "&" because OAuth 1.0 HMAC-SHA1 signs with
        // "consumerSecret&tokenSecret", each encoded, and no token secret is used here, so the
        // token half is empty.
        key = urlEncode(key) + "&"; // 秘密鍵はtoken secretがないので"&"で終わる

        // The encoded key contains only ASCII, so getBytes gives the same bytes in any default
        // charset.
        SecretKey signingKey = new SecretKeySpec(key.getBytes(),  "HmacSHA1");
        Mac mac = Mac.getInstance(signingKey.getAlgorithm()); // Mac生成
        mac.init(signingKey); // Mac初期化
        return mac.doFinal(str.getBytes()); // メッセージダイジェスト生成
    }

    /**
     * Joins the entries as key=value pairs with "&" in the map's order. Values are percent-encoded
     * and keys are not; a null value is sent as "". For example, {a:"x y", b:null} gives
     * "a=x%20y&b=".
     */
    public static String retrieveParams(Map<String, String> params) throws UnsupportedEncodingException {
        String line = "";
        for(Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext();){
            Map.Entry<String, String> entry = it.next();

            String value = entry.getValue();
            if (value == null) {
                value = "";
            }
            if(line.equals("")){
                line += entry.getKey() + "=" + urlEncode(value);
            }else{
                line += "&" + entry.getKey() + "=" + urlEncode(value);
            }
        }
        return line;
    }

    /*
        URLエンコードする。
      */
    static public String urlEncode(String string) throws UnsupportedEncodingException {
        // OAuth 1.0 (RFC 3986): every character but the unreserved ones (letters, digits and
        // "-._~") becomes "%XX", the two hex digits of each UTF-8 byte.
        // URLEncoder leaves "*" as it is and encodes "~", so those two are put right.
        String encoded = URLEncoder.encode(string, "UTF-8").replace("*", "%2A").replace("%7E", "~");
        // URLEncoder turns a literal "+" into "%2B", so any "+" left is a space. For example, "a
        // b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
        if(encoded.indexOf("+") != -1){
            encoded = encoded.replaceAll("\\+","%20");
        }
        return encoded;
    }



    /**
     * Uses the Firebase instance id as the device id; "" is turned into null so callers need only
     * a null check.
     */
    public static String getDeviceId() {
        String uid = FirebaseInstanceId.getInstance().getId();
        if (uid == null || uid.equals("")) {
            // デバイスID無し
            uid = null;
        }
        return uid;
    }
    /**
     * Returns "" when the package lookup throws, so the app_version field is still sent.
     */
    private static String getApplicationVersionName(Context context) {
        String version = "";
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            version = packageInfo.versionName;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return version;
    }
    /**
     * appId and secretKey are set by the five-argument registDevice or by useDefinition, and read
     * by post and addOAuthParams. guid and noahId are read only by registDevice(Context, String).
     */
    private static String appId, secretKey;
    private static String guid, noahId;

    /**
     * Builds METHOD&enc(url)&enc(params). The parameter string is encoded again as a whole, so
     * "a=x y" becomes "a=x%20y" and then "a%3Dx%2520y". If encoding fails, "" is returned and
     * signed.
     */
    private static String createSignatureBaseString(String method, String url, Map<String, String> params) {
        String signatureBaseString = "";
        try {
            String parameterString = retrieveParams(params);
            signatureBaseString = String.format("%s&%s&%s", method, urlEncode(url), urlEncode(parameterString));
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);

        }
        return signatureBaseString;
    }
    /**
     * Builds the header as OAuth key="value" pairs separated by ", " in key order; the substring
     * call removes the trailing ", " left after the last pair.
     */
    private static String createAuthorizationHeader(Map<String, String> params) {
        StringBuilder builder = new StringBuilder("OAuth ");
        String header = "";
        try {
            for (String key : params.keySet()) {
                String param = String.format("%s=\"%s\", ", urlEncode(key), urlEncode(params.get(key)));
                builder.append(param);
            }
            header = builder.substring(0, builder.length() - 2);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, e.getMessage(), e);
        }
        return header;
    }

    /**
     * Formats the current time with the default locale and time zone; an invalid pattern makes the
     * SimpleDateFormat constructor throw IllegalArgumentException.
     */
    static public String getNowDateString(String pattern){
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        return sdf.format(new Date());
    }

    /**
     * Handles an intent from an opened notification, and does anything only when it carries a mid.
     * It stores the mid, sends launch and mid to Unity as JSON, then asks Unity to re-register.
     * That registration picks up and reports the stored mid.
     */
    public static void handleIntent(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            // ここにプッシュを開いたときの処理を記述する.
            String launch = bundle.getString(NOTIFICATION_KEY_LAUNCH);
            Log.d(TAG, "Launch Option: " + launch);
            String mid = bundle.getString(NOTIFICATION_KEY_MID);
            Log.d(TAG, "mid : " + mid);

            //プッシュ通知救常時の最終動作はdeviceの再登録
            // midがあるときだけ再登録する。
            if(mid != null){
                // midは1回使いきり
                putMid(context, mid);

                //unityが対応できるようにlaunch.midをjsonにして送付する
                JSONObject json = new JSONObject();
                try {
                    // org.json's put removes the key when the value is null, so a notification
                    // with no launch option sends JSON that contains only mid.
                    json.put("launch", launch);
                    json.put("mid", mid);
                    UnityPlayer.UnitySendMessage(PNOTE_GAMEOBJECT_NAME, "OnRemoteNotificationReceived", json.toString());
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
                //最終動作はdevice登録 = デバイストークンの再送付
                //ここはunityがする
                requestDeviceToken();
            }
        }
    }

    /**
     * Uses the first two letters of the language code. For Chinese, the country picks a script:
     * zh_CN gives "zh-Hans", zh_TW gives "zh-Hant", and any other zh region stays "zh".
     */
    private static String getLanguage() {
        String localeId = Locale.getDefault().getLanguage().substring(0, 2);
        if(localeId.equals("zh")){
            String country = Locale.getDefault().getCountry();
            if(country.equals("CN")){
                localeId = localeId + "-Hans";
            }
            else if(country.equals("TW")){
                localeId = localeId + "-Hant";
            }
        }
        return localeId;
    }

    /**
     * Returns the stored mid or null, removing it at the same time; apply changes memory at once
     * and writes to disk in the background.
     */
    private static String getMid(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PnoteUtil.PREF_NAME, Context.MODE_PRIVATE);
        String mid = pref.getString(PnoteUtil.PREF_KEY_MID, null);

        // midは1回使いきり
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(PnoteUtil.PREF_KEY_MID);
        editor.apply();

        return mid;
    }

    /**
     * Overwrites any earlier mid, so only the most recently opened notification is reported.
     */
    private static void putMid(Context context, String mid) {
        if(mid != null) {
            SharedPreferences preferences = context.getSharedPreferences(PnoteUtil.PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PnoteUtil.PREF_KEY_MID, mid);
            editor.apply();
        }
    }

    private static final String PREF_NAME = "com.calvotor.pnote.pref";
    private static final String PREF_KEY_MID = "mid";

    /**
     * This activity is the Context for the five-argument registration's preference and package
     * lookups.
     */
    private static Context getContext() {
        return UnityPlayer.currentActivity;
    }

    /**
     * For callers without a launch option, mid or extra fields.
     */
    static void generateNotification(Context context,
                                     int pushId,
                                     String message,
                                     int badge,
                                     String sound) {

        generateNotification(
                context, pushId, message, badge, sound, null, null, null);
    }

    /**
     * Uses pushId 0, so each remote notification shown this way replaces the previous one that had
     * id 0.
     */
    static void generateNotification(
            Context context,
            String message,
            int badge,
            String sound,
            String launchOption,
            String mid,
            Map<String,String> data) {

        generateNotification(
                context, 0, message, badge, sound, launchOption, mid, data);
    }

    /**
     * Builds and shows the notification unless hideNotification is set. It needs the launch
     * activity's class name from PnoteMetaData, and returns with a log line when that name is
     * missing or not a loadable class.
     */
    static void generateNotification(
            Context context,
            int pushId,
            String message,
            int badge,
            String sound,
            String launchOption,
            String mid,
            Map<String,String> data) {

        if (!hideNotification) {
            PnoteMetaData metaData = new PnoteMetaData(context);

            if (metaData.launchActivityClassName == null) {
                Log.e(TAG, "cannot find com.calvotor.pnote.launch_activity");
                return;
            }

            Class clazz;
            try {
                clazz = Class.forName(metaData.launchActivityClassName);
            } catch (ClassNotFoundException e) {
                Log.e(TAG, "invalid activity class name", e);
                return;
            }

            // Tapping the notification starts this activity with the launch and mid extras that
            // handleIntent reads.
            Intent notificationIntent = new Intent(context, clazz);
            if (launchOption != null) {
                notificationIntent.putExtra(NOTIFICATION_KEY_LAUNCH, launchOption);
            }
            if (mid != null) {
                notificationIntent.putExtra(NOTIFICATION_KEY_MID, mid);
            }

            // With SINGLE_TOP, an activity already on top gets the intent through onNewIntent
            // instead of a new instance being created.
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent, whose extras are replaced by the latest call.
            PendingIntent contentIntent =
                    PendingIntent.getActivity(
                            context, 0, notificationIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setContentIntent(contentIntent);

            // Oreo (Android 8.0) 対応
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelName = PNOTE_CHANNEL_NAME;
                String channelDescription = PNOTE_CHANNEL_DESCRIPTION;

                // getIdentifier returns 0 when the app has no such resource, and then the built-in
                // default text is kept.
                int nameIdentifier = context.getResources().getIdentifier("pnote_channel_name", "string", context.getPackageName());
                if (nameIdentifier != 0) {
                    channelName = context.getResources().getString(nameIdentifier);
                }
                int descriptionIdentifier = context.getResources().getIdentifier("pnote_channel_description", "string", context.getPackageName());
                if (descriptionIdentifier != 0) {
                    channelDescription = context.getResources().getString(descriptionIdentifier);
                }

                builder.setChannelId(PNOTE_CHANNEL_ID);
                // Re-creating an existing channel updates only its name and description; Android
                // fixes importance and sound when the channel is first created, so the first sound
                // given stays.
                createChannel(context, PNOTE_CHANNEL_ID, channelName, channelDescription, sound);
            }

            int smallIconId = metaData.smallIconId;
            if (smallIconId == 0) {
                // Falls back to the "app_icon" drawable when the metadata gives no icon id.
                smallIconId = context.getResources().getIdentifier("app_icon", "drawable", context.getPackageName());
            }

            Log.d(TAG, "app_icon:" + smallIconId);
            builder.setSmallIcon(smallIconId);

            String title = null, subtext = null, info = null;
            String bigContentTitle = null, bigText = null, summaryText = null;

            // The optional data map supplies these display fields; any missing key stays null and
            // is skipped below.
            if (data != null) {
                title = data.get("title");
                subtext = data.get("subtext");
                info = data.get("info");
                bigContentTitle = data.get("big-content-title");
                bigText = data.get("big-text");
                summaryText = data.get("summary-text");
            }

            // Priority and default vibration apply on versions before 8.0; from 8.0 the channel's
            // importance controls this.
            builder.setPriority(Notification.PRIORITY_HIGH);
            builder.setDefaults(Notification.DEFAULT_VIBRATE);

            // A missing or empty title falls back to the app's "app_name" string resource.
            if (title == null || title.isEmpty()) {
                int appNameId =
                        context.getResources().getIdentifier(
                                "app_name", "string", context.getPackageName());
                Log.d(TAG, "appName:" + appNameId);
                title = context.getString(appNameId);
            }
            builder.setContentTitle(title);
            builder.setContentText(message);
            long when = System.currentTimeMillis();
            builder.setWhen(when);

            // Only positive badge counts are set; 0 or less leaves the number unset.
            if (badge > 0) {
                builder.setNumber(badge);
            }

            if (subtext != null && !subtext.isEmpty()) {
                builder.setSubText(subtext);
            }

            if (info != null && !info.isEmpty()) {
                builder.setContentInfo(info);
            }

            // The expanded style is applied only if big-content-title, big-text or summary-text is
            // given. bigText falls back to the message, but that fallback alone does not turn the
            // style on.
            NotificationCompat.BigTextStyle bigTextStyle =
                    new NotificationCompat.BigTextStyle();
            boolean isSetBigTextStyle = false;

            if (bigContentTitle != null && !bigContentTitle.isEmpty()) {
                bigTextStyle.setBigContentTitle(bigContentTitle);
                isSetBigTextStyle = true;
            }

            if (bigText == null || bigText.isEmpty()) {
                bigText = message;
            } else {
                isSetBigTextStyle = true;
            }
            bigTextStyle.bigText(bigText);

            if (summaryText != null && !summaryText.isEmpty()) {
                bigTextStyle.setSummaryText(summaryText);
                isSetBigTextStyle = true;
            }

            if (isSetBigTextStyle) {
                builder.setStyle(bigTextStyle);
            }
            // Auto-cancel removes the notification when it is tapped.
            builder.setAutoCancel(true);

            NotificationManagerCompat manager = NotificationManagerCompat.from(context);
            // Reusing a pushId replaces the notification shown under that id.
            manager.notify(pushId, builder.build());
        }
    }


    /**
     * Schedules a local push on the Unity activity's UI thread. unixTime is passed straight to an
     * RTC_WAKEUP alarm, so it must be wall-clock milliseconds: one minute ahead is
     * currentTimeMillis()+60000. AlarmManager.set may deliver later than asked on newer Android
     * versions.
     */
    public static void registerLocalPush(final int pushId, final String message, final long unixTime,
                                         final String sound, final int badge) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity.getApplicationContext(), PnoteLocalPushReceiver.class);
                intent.putExtra(PnoteLocalPushReceiver.KEY_PUSH_ID, pushId);
                intent.putExtra(PnoteLocalPushReceiver.KEY_MESSAGE, message);
                intent.putExtra(PnoteLocalPushReceiver.KEY_BADGE, badge);
                if (sound != null) {
                    intent.putExtra(PnoteLocalPushReceiver.KEY_SOUND, sound);
                }
                // The same pushId registered again replaces the message, sound and badge.
                PendingIntent pendingIntent =
                        PendingIntent.getBroadcast(activity.getApplicationContext(), pushId, intent, PendingIntent.FLAG_UPDATE_CURRENT);

                AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    alarmManager.set(AlarmManager.RTC_WAKEUP, unixTime, pendingIntent);
                }
            }
        });
    }

    /**
     * Extras are not part of Intent matching, so an intent for the same receiver with request code
     * pushId finds the PendingIntent that registerLocalPush made. With flags 0, a new one is
     * created when none exists.
     */
    public static void unregisterLocalPush(final int pushId) {
        final Activity activity = UnityPlayer.currentActivity;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity.getApplicationContext(), PnoteLocalPushReceiver.class);
                PendingIntent pendingIntent =
                        PendingIntent.getBroadcast(activity.getApplicationContext(), pushId, intent, 0);

                // Cancelling the PendingIntent stops any later send through it, and the
                // AlarmManager call also removes the scheduled alarm entry.
                pendingIntent.cancel();

                AlarmManager alarmManager = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
                if (alarmManager != null) {
                    alarmManager.cancel(pendingIntent);
                }
            }
        });
    }

    /**
     * Plays a sound from res/raw by name. The extension is removed at the last dot, so "ding.wav"
     * becomes "ding" and "a.b.mp3" becomes "a.b". An unknown name plays nothing, and the player is
     * released when playback ends.
     */
    static void playSound(Context context, String sound) {

        if (sound != null) {
            // プッシュ通知のドキュメントに合わせる
            int point = sound.lastIndexOf(".");
            String resourceName = sound;
            if (point != -1) {
                resourceName = sound.substring(0, point);
            }
            int audio_id = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
            if (audio_id != 0) {
                MediaPlayer mediaPlayer = MediaPlayer.create(context, audio_id);
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mediaPlayer.start();
            }
        }
    }

    // Oreo (Android 8.0) 対応
    @TargetApi(Build.VERSION_CODES.O)
    private static void createChannel(Context context, String channelId, String name, String description, String sound) {
        // The channel uses high importance. Its sound is looked up the same way as in playSound
        // and passed as an android.resource URI built from the package name and the numeric
        // resource id.
        NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(description);

        // サウンド設定
        if (sound != null) {
            // プッシュ通知のドキュメントに合わせる
            int point = sound.lastIndexOf(".");
            String resourceName = sound;
            if (point != -1) {
                resourceName = sound.substring(0, point);
            }
            int soundID = context.getResources().getIdentifier(resourceName, "raw", context.getPackageName());
            if (soundID != 0) {
                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundID);
                // Marking the attributes as notification usage makes the sound play on the
                // notification stream.
                AudioAttributes audioAttributes =
                        new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
                channel.setSound(soundUri, audioAttributes);
            }
        }

        // 通知マネージャーにNotificationChannel設定をセット
        NotificationManager notificationManager =
                context.getSystemService(NotificationManager.class);
        // The system service can be null, and then no channel is created while the notification is
        // still built.
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }
}
