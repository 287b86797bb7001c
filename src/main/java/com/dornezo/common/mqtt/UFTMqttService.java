/*
 * Keeps one MQTT connection open from a foreground service, subscribed to a single topic named
 * after this device, and hands each arriving message to UFTMqttCallBack. actionStart starts the
 * service with the broker address. onStartCommand copies that address into MQTT_BROKER, calls
 * connect while no connection has been made, and puts the service in the foreground. onCreate must
 * already have built the device id, the worker thread and the file store that connect relies on.
 * connect makes the client on the calling thread but does the blocking connect and subscribe on
 * the worker thread, so it returns before the connection exists.
 */
package com.dornezo.common.mqtt;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.uftobacco.common.yytcommonlib.R;
import com.dornezo.common.YYTCordovaActivity;
import com.dornezo.common.util.Logger;
import com.dornezo.common.util.MobileUtil;

import java.util.Locale;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;

public class UFTMqttService extends Service {
    /**
     * Filled from each start intent and read by connect to build the URL; until a start command
     * arrives it stays empty.
     */
    public static String MQTT_BROKER = "";
    private static final String MQTT_URL_FORMAT = "tcp://%s";

    /**
     * Turns the Android ID into the client id, e.g. abc123 becomes uft_abc123; the same string is
     * also the only topic subscribed to.
     */
    private static final String DEVICE_ID_FORMAT = "uft_%s";
    public static String MQTT_CLIENT_ID = "UFT";
    private static final String MQTT_THREAD_NAME = "UFTMqttService[UFTMqttService]";
    private MqttClient mClient;
    private Handler mConnHandler;
    private MqttDefaultFilePersistence mDataStore;
    /**
     * Becomes true only after connect and subscribe have both succeeded, so a failed attempt lets
     * the next start command try again.
     */
    private boolean mStarted = false;

    public static final String DEBUG_TAG = "UFTMqttService";
    private String mDeviceId;

    private static final boolean MQTT_CLEAN_SESSION = true;
    // Default quality of service
    public static final int MQTT_QOS_0 = 0; // delivered at most once
    /**
     * One QoS entry per topic passed to subscribe; here there is one topic and one entry.
     */
    public static int[] qos = {MQTT_QOS_0};
    public static void actionStart(Context ctx, String brokerAddress) {
        Intent i = new Intent(ctx, UFTMqttService.class);
        i.putExtra("MQTT_BROKER", brokerAddress);
        ctx.startService(i);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means no client can bind; the service runs only by being started.
        return null;
    }

    @Override
    public void onCreate() {

        // Logger gets its context before the first log call below.
        Logger.setContext(this);
        super.onCreate();
        Logger.getInstance(DEBUG_TAG).error("oncreate");
        mDeviceId = String.format(DEVICE_ID_FORMAT,
                Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
        HandlerThread thread = new HandlerThread(MQTT_THREAD_NAME);
        thread.start();

        mConnHandler = new Handler(thread.getLooper());
        // Paho keeps its in-flight message state as files under the app's cache directory.
        mDataStore = new MqttDefaultFilePersistence(getCacheDir().getAbsolutePath());
    }
    @Override
    public boolean isRestricted() {
        return super.isRestricted();
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_REDELIVER_INTENT below hands a restarted service its last intent again, so the
        // address is read again rather than lost.
        MQTT_BROKER = intent.getStringExtra("MQTT_BROKER");
        Logger.getInstance(DEBUG_TAG).error("接收到《启动》推送服务命令");
        // Skips connecting when an earlier start already connected and subscribed.
        if (!mStarted) {
            connect();
        }
        super.onStartCommand(intent, flags, startId);
        // Tapping the foreground notification opens YYTCordovaActivity.
        Intent notificationIntent = new Intent(getApplicationContext(), YYTCordovaActivity.class);
        PendingIntent intentBack = PendingIntent.getActivity(getApplicationContext(), 0,
                notificationIntent, 0);
        Notification notification = new Notification.Builder(this)
                .setWhen(System.currentTimeMillis())
                .setContentTitle(getString(R.string.app_name))
                .setContentText("移动门户")
                .setContentIntent(intentBack).build();
        // Runs the service in the foreground with that notification, which makes the system less
        // likely to stop it while the connection is held.
        startForeground(-1, notification);
        return Service.START_REDELIVER_INTENT;
    }

    /*
   * Connect with the MQTT broker
   */
    synchronized private void connect() {
        /* Create connection spec */
        String mqttConnSpec = String.format(Locale.US, MQTT_URL_FORMAT, MQTT_BROKER);
        // Create a client handle

        Logger.getInstance(DEBUG_TAG).error(String.format("连接推送服务器 设备id：%s with URL:%s", mDeviceId, mqttConnSpec));
        try {
            mClient =
                    new MqttClient(mqttConnSpec, mDeviceId, mDataStore);
        }
        catch(Exception ex) {
            // A malformed broker address, or a store that cannot open: there is no client to connect.
            Logger.getInstance(DEBUG_TAG).error("new MqttClient异常，url:" + mqttConnSpec + ",mDeviceId:" + mDeviceId + ",mDataStore:" + mDataStore + "." + ex);
            return;
        }
        // MqttClient.connect blocks until the broker answers, so it and the subscribe run on the
        // worker thread rather than the main thread.
        mConnHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    /* Create MQTT Connect options */
                    MqttConnectOptions mOpts = new MqttConnectOptions();
                    // With a clean session the broker keeps no subscription or queued message for
                    // this client between connections.
                    mOpts.setCleanSession(MQTT_CLEAN_SESSION);

                    // The broker's account is a setting of config.xml, as its address is.
                    mOpts.setUserName(MobileUtil.getCordovaPreferences(UFTMqttService.this, "ycmobilpusheserver-user", ""));
                    // Lets Paho reconnect by itself after the connection drops, without another
                    // start command.
                    mOpts.setAutomaticReconnect(true);
                    // Both the user name and the password fall back to an empty string when
                    // config.xml has no value.
                    mOpts.setPassword(MobileUtil.getCordovaPreferences(UFTMqttService.this, "ycmobilpusheserver-password", "").toCharArray());

                    /* Set keep alive interval */
                    mOpts.setKeepAliveInterval(30);

                    /* Blocking connect to the broker */
                    mClient.connect(mOpts);
                    // Subscribes to the device id as its topic at QoS 0, so a message sent while
                    // this client is disconnected is not redelivered.
                    mClient.subscribe(new String[]{mDeviceId}, qos);
                    UFTMqttCallBack mqttCallBack = new UFTMqttCallBack(getApplicationContext());

                    // Each message on the topic reaches messageArrived of this callback, which
                    // builds a notification from the JSON payload.
                    mClient.setCallback(mqttCallBack);
                    /* Connected */
                    mStarted = true;
                    Logger.getInstance(DEBUG_TAG).error("成功连接推送服务器并启动心跳包闹钟");
                } catch (MqttException e) {
                    // A failed connect or subscribe is only logged, and mStarted stays false.
                    Log.e(DEBUG_TAG, e.getMessage(), e);
                    Logger.getInstance(DEBUG_TAG).error("mClient.connect()异常." + e.getMessage(), e);
                }
            }
        });


    }

}
