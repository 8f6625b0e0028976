// Stand-in for the push service's client library, written from its callers.
package tw.com.velrotro.android.pushq.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.dev.lib.basic.DeviceInfo;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PushqManager {
    private static final String TAG = "PushqManager";
    private static final String PREFS = "pushq";
    private static final String KEY_NOTIFY = "notify_enable";
    private static final String KEY_MACHINE_NO = "machine_no";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static PushqManager instance;
    private final OkHttpClient client = new OkHttpClient();

    private PushqManager() {
    }

    public static synchronized PushqManager getInstance() {
        if (instance == null) instance = new PushqManager();
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isNotifyEnable(Context context) {
        return prefs(context).getBoolean(KEY_NOTIFY, true);
    }

    public void setNotifyEnable(Context context, boolean enable) {
        prefs(context).edit().putBoolean(KEY_NOTIFY, enable).apply();
    }

    public static String getMachineNo(Context context) {
        return prefs(context).getString(KEY_MACHINE_NO, "");
    }

    public void registerDevice(Context context, final String registerUrl) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JsonObject body = new JsonObject();
                body.addProperty("uuid", new DeviceInfo(app).getUUID());
                body.addProperty("model", Build.MODEL);
                Request request = new Request.Builder().url(registerUrl)
                        .post(RequestBody.create(JSON, body.toString())).build();
                try (Response response = client.newCall(request).execute()) {
                    if (!response.isSuccessful() || response.body() == null) {
                        Log.w(TAG, "register failed: HTTP " + response.code());
                        return;
                    }
                    JsonObject answer = JsonParser.parseString(response.body().string()).getAsJsonObject();
                    String machineNo = answer.get("machineNo").getAsString();
                    prefs(app).edit().putString(KEY_MACHINE_NO, machineNo).commit();
                } catch (Exception e) {
                    Log.w(TAG, "register failed: " + registerUrl, e);
                }
            }
        }, "Pushq-register").start();
    }
}
