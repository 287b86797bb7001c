/*
 * Runs UFTMqttService against a local mosquitto broker, started as a separate process before each
 * test with password login and no persistence, and destroyed after it. EMember's own start reveals
 * the service intent. A copy started with an unusable broker address must stay up, and the real
 * one connects and listens on the device's "uft_" topic. A second Paho client publishes there,
 * repeating each message until a notification appears, because the service subscribes only after
 * connecting. Each notification's tap is then replayed through PushHandlerActivity, which should
 * start EMember and send a showIndex event with that alert to its page.
 */
package com.dornezo.common.mqtt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.calvaro.hzyc.appstore.emember.EMember;
import com.dornezo.common.CordovaPage;
import com.dornezo.common.plugin.gcm.PushHandlerActivity;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

/** The push service against a real MQTT broker (Debian's mosquitto) on this machine. */
@RunWith(RobolectricTestRunner.class)
public class UFTMqttServiceTest {

  /** The broker address that config.xml's ycmobilpusheserver-url names. */
  private static final String BROKER = "127.0.0.1:18830";

  private final Application app = RuntimeEnvironment.getApplication();
  private Process broker;

  @Before
  public void startBroker() throws Exception {
    // A fresh temporary directory per test holds the password file, config and log.
    File dir = Files.createTempDirectory("mosquitto").toFile();
    File passwords = new File(dir, "passwd");
    // Creates the password file (-c) with one user whose password is given on the command line
    // (-b).
    run("mosquitto_passwd", "-b", "-c", passwords.getPath(), "admin", "password");
    // Started as root, mosquitto runs as its own user, which must be able to read these.
    dir.setExecutable(true, false);
    passwords.setReadable(true, false);
    File conf = new File(dir, "mosquitto.conf");
    // Listens only on loopback port 18830, matching BROKER, refuses anonymous clients and keeps no
    // state between runs.
    Files.write(conf.toPath(), ("listener 18830 127.0.0.1\nallow_anonymous false\npassword_file "
        + passwords.getPath() + "\npersistence false\n").getBytes());
    // Output and errors go to the log file, which is read back if the broker never accepts
    // connections.
    broker = new ProcessBuilder("mosquitto", "-c", conf.getPath()).redirectErrorStream(true)
        .redirectOutput(new File(dir, "log")).start();
    // Tries to connect up to 100 times, 50 ms apart, about 5 s, and returns on the first accepted
    // connection.
    for (int i = 0; i < 100; i++) {
      try (Socket ignored = new Socket("127.0.0.1", 18830)) {
        return;
      } catch (Exception notYet) {
        Thread.sleep(50);
      }
    }
    throw new AssertionError("mosquitto did not start: " + new String(Files.readAllBytes(new File(dir, "log").toPath())));
  }

  @After
  public void stopBroker() {
    broker.destroy();
  }

  @Test
  public void pushedMessagesBecomeNotificationsThatEachOpenTheirOwnInEMember() throws Exception {
    // EMember asks for the push service with config.xml's broker once it has started.
    CordovaPage page = new CordovaPage();
    // The service start may come after the page is built, so this polls up to 100 times, 50 ms
    // apart.
    Intent start = shadowOf(app).getNextStartedService();
    for (int i = 0; start == null && i < 100; i++) {
      Thread.sleep(50);
      ShadowLooper.idleMainLooper();
      start = shadowOf(app).getNextStartedService();
    }
    assertEquals(BROKER, start.getStringExtra("MQTT_BROKER"));
    // A malformed broker address gives no client to connect, and the service stays up.
    UFTMqttService malformed = Robolectric.buildService(UFTMqttService.class,
        new Intent(start).putExtra("MQTT_BROKER", "no such host")).create().startCommand(0, 1).get();
    assertEquals(null, org.robolectric.util.ReflectionHelpers.getField(malformed, "mClient"));
    // Starts the service with the unchanged intent, which is expected to connect and subscribe.
    Robolectric.buildService(UFTMqttService.class, start).create().startCommand(0, 1);
    // The topic is "uft_" followed by the device's ANDROID_ID.
    String topic = "uft_" + Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    // A second client acts as the portal server and logs in as the broker's one user.
    MqttClient server = new MqttClient("tcp://" + BROKER, "portal-server", new MemoryPersistence());
    MqttConnectOptions login = new MqttConnectOptions();
    login.setUserName("admin");
    login.setPassword("password".toCharArray());
    server.connect(login);
    // Republishes for up to 15 s until more than one notification is shown.
    publishUntil(server, topic, "{\"alert\":\"连接成功\",\"badge\":1}", () -> shadowOf(notifications).size() > 1, 15000);
    // Gives copies of the repeated publish that are still in flight time to arrive before the
    // count is taken.
    Thread.sleep(300);
    ShadowLooper.idleMainLooper();
    int shown = shadowOf(notifications).size();
    // A payload that is not JSON shows nothing, and the next message still arrives.
    server.publish(topic, "plain text".getBytes("UTF-8"), 0, false);
    publishUntil(server, topic, "{\"alert\":\"您有一条新公告\",\"badge\":3}", () -> shadowOf(notifications).size() > shown, 3000);
    // Exactly one new notification, so the plain-text payload added none.
    assertEquals(shown + 1, shadowOf(notifications).size());
    server.disconnect();

    List<Notification> all = shadowOf(notifications).getAllNotifications();
    assertEquals("您有一条新公告", shadowOf(all.get(all.size() - 1)).getContentText());
    // Drains the page's queued JavaScript so each read in the loop sees only what that tap sent.
    page.js();
    // Each notification, tapped, hands its own message to EMember's page and brings EMember forward.
    for (String alert : new String[] {"连接成功", "您有一条新公告"}) {
      // Picks the notification by its alert text; get() throws if none matches.
      Notification message = all.stream().filter(n -> alert.equals(shadowOf(n).getContentText())).findFirst().get();
      // The content intent is a PendingIntent; its saved intent is what a tap would launch.
      Intent tap = shadowOf(message.contentIntent).getSavedIntent();
      assertEquals(PushHandlerActivity.class.getName(), tap.getComponent().getClassName());
      // create() alone is expected to make the handler start EMember and forward the message.
      PushHandlerActivity handler = Robolectric.buildActivity(PushHandlerActivity.class, tap).create().get();
      assertEquals(EMember.class.getName(), shadowOf(handler).getNextStartedActivity().getComponent().getClassName());
      String js = page.js();
      assertTrue(js, js.contains("cordova.fireDocumentEvent('showIndex',") && js.contains(alert));
    }
  }

  private static void publishUntil(MqttClient client, String topic, String payload,
      java.util.function.BooleanSupplier done, long millis) throws Exception {
    // The service subscribes once it has connected; until then a message has no subscriber.
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
      // QoS 0, not retained: a message published before the service subscribes is lost, hence the
      // repetition.
      client.publish(topic, payload.getBytes("UTF-8"), 0, false);
      // After each publish, checks ten times 30 ms apart, about 300 ms, idling the main looper so
      // notifications can be posted; on timeout it returns and the caller's assertions decide.
      for (int i = 0; i < 10; i++) {
        Thread.sleep(30);
        ShadowLooper.idleMainLooper();
        if (done.getAsBoolean()) {
          return;
        }
      }
    }
  }

  private static void run(String... command) throws Exception {
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    // Reads all output before waitFor, and the output becomes the failure message when the exit
    // code is not 0.
    assertEquals(new String(process.getInputStream().readAllBytes()), 0, process.waitFor());
  }
}
