/*
 * Robolectric tests for the security, system-service and app-state plugins, and for the AppStates
 * values they write. AppStates keeps its state in static fields, so the tests set isActive, the
 * lock pattern state and the pause time directly and then ask the plugins. User, paths and lock
 * patterns written through AppStatesOperationsPlugin are read back by SecurityServicePlugin and by
 * the AppStates getters, and eraseApplicationData removes both the folders and the stored pattern.
 */
package com.dornezo.common.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.ContactsContract;

import com.dornezo.common.AppStates;
import com.dornezo.common.CordovaPage;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SecurityAndStatePluginsTest {

  /**
   * Call results expose their status as an int, so the enum ordinals are compared.
   */
  private static final int OK = PluginResult.Status.OK.ordinal();
  private static final int ERROR = PluginResult.Status.ERROR.ordinal();
  /**
   * 24 ASCII characters, that is 24 bytes, the length of a three-key triple-DES key.
   */
  private static final String KEY = "emember-3des-key-24bytes";

  @Test
  public void securityEncryptsDecryptsAndErases() throws Exception {
    CordovaPage page = new CordovaPage();
    PluginResult secret = page.exec("SecurityServicePlugin", "encryptPlainText", "会员卡号 6222 0000", KEY).last();
    assertEquals(OK, secret.getStatus());
    // The message is a JSON string literal; wrapping it in brackets and reading element 0 removes
    // the quotes and escapes.
    String cipher = new JSONArray("[" + secret.getMessage() + "]").getString(0);
    assertNotEquals("会员卡号 6222 0000", cipher);
    PluginResult plain = page.exec("SecurityServicePlugin", "decryptEncryptText", cipher, KEY).last();
    assertEquals("\"会员卡号 6222 0000\"", plain.getMessage());
    // Text that is not valid cipher text gives an ERROR answer rather than garbage.
    assertEquals(ERROR, page.exec("SecurityServicePlugin", "decryptEncryptText", "not a cipher", KEY).last().getStatus());

    // The answer is a plain "0" or "1", not a quoted string.
    assertEquals("0", page.exec("SecurityServicePlugin", "isLockPatternSet", "u100").last().getMessage());
    page.exec("AppStatesOperationsPlugin", "UPDATEPATTERN", "u100", "0148");
    assertEquals("1", page.exec("SecurityServicePlugin", "isLockPatternSet", "u100").last().getMessage());

    File persistent = new File(page.activity.getFilesDir(), "persistent");
    File temp = new File(page.activity.getCacheDir(), "temp");
    new File(persistent, "u100/Reports").mkdirs();
    new File(temp, "x").mkdirs();
    // Both folders are given as file URLs here, yet erasing still removes them, along with the
    // stored pattern for the user.
    page.exec("AppStatesOperationsPlugin", "UPDATEUSERANDPATHINFO", "u100", "file://" + persistent, "file://" + temp,
        persistent + "/res");
    assertEquals(OK, page.exec("SecurityServicePlugin", "eraseApplicationData").last().getStatus());
    assertFalse(persistent.exists());
    assertFalse(temp.exists());
    assertNull(AppStates.getLockPatternString(page.activity, "u100"));
  }

  @Test
  public void systemServicesStartTheComposerMailAndContactScreens() throws Exception {
    CordovaPage page = new CordovaPage();
    // Recipients are joined with ";" after "smsto:", and the text goes in the sms_body extra.
    page.exec("SystemServicePlugin", "sendMessage", new JSONArray("['10086','10010']"), "会议改到三点");
    Intent sms = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    assertEquals("smsto:10086;10010", sms.getDataString());
    assertEquals("会议改到三点", sms.getStringExtra("sms_body"));

    // Every address in the array goes into the EXTRA_EMAIL array.
    page.exec("SystemServicePlugin", "sendMail", new JSONArray("['a@example.org','b@example.org']"),
        new JSONObject("{subject:'周报',message:'见附件'}"));
    Intent mail = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, mail.getAction());
    assertEquals(2, mail.getStringArrayExtra(Intent.EXTRA_EMAIL).length);
    assertEquals("周报", mail.getStringExtra(Intent.EXTRA_SUBJECT));

    // The name and the first phone number go into the contact-insert extras.
    page.exec("SystemServicePlugin", "addContact",
        new JSONObject("{name:'张三',tels:[{tel:'13800000000',type:'mobile'}],emails:[{email:'z@example.org',type:'work'}]}"));
    Intent contact = shadowOf(page.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
    assertEquals("张三", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
    assertEquals("13800000000", contact.getStringExtra(ContactsContract.Intents.Insert.PHONE));

    // No recipients yet, and a contact with a name only: the composer and the contact screen still open.
    page.exec("SystemServicePlugin", "sendMessage", new JSONArray(), "");
    assertEquals("smsto:", shadowOf(page.activity).getNextStartedActivity().getDataString());
    page.exec("SystemServicePlugin", "addContact", new JSONObject("{name:'李四'}"));
    assertEquals("李四", shadowOf(page.activity).getNextStartedActivity().getStringExtra(ContactsContract.Intents.Insert.NAME));
  }

  @Test
  public void appStatesAnswerBackgroundAndLockQuestions() throws Exception {
    CordovaPage page = new CordovaPage();
    AppStates.isActive = false;
    // With isActive false, the two spellings of the action are answered differently, so the case
    // of the action name matters.
    assertEquals("\"false\"", page.exec("AppStatesOperationsPlugin", "ISAPPONBACKGROUND").last().getMessage());
    assertEquals("\"true\"", page.exec("AppStatesOperationsPlugin", "isAppOnBackground").last().getMessage());

    // Back within 30 s of the pause (the last lock 45 s ago): the lock is asked for only where a pattern is set
    // but none is stored.
    AppStates.lockPattern_state = AppStates.LockPatternEnum.SETTED;
    page.exec("AppStatesOperationsPlugin", "UPDATEPATTERN", "u7", "2468");
    AppStates.setPausedTimestamp(System.currentTimeMillis() - 45_000);
    // ONPAUSE with a count answers OK; the pause time set just before is the one the resume checks
    // measure from.
    assertEquals(OK, page.exec("AppStatesOperationsPlugin", "ONPAUSE", new JSONObject("{count:'3'}")).last().getStatus());
    // Without reset the lock is not asked for; with reset:true it is.
    assertEquals("\"false\"", resume(page, "{userCode:'u7'}"));
    assertEquals("\"true\"", resume(page, "{userCode:'u7',reset:true}"));
    // Away for more than 30 s: always asked.
    page.exec("AppStatesOperationsPlugin", "UPDATEPATTERN", "u7", "2468");
    // 31 s is past the 30 s limit, so the next resume asks for the lock.
    AppStates.setPausedTimestamp(System.currentTimeMillis() - 31_000);
    assertEquals("\"true\"", resume(page, "{userCode:'u7'}"));

    page.exec("AppStatesOperationsPlugin", "UPDATEUSERANDPATHINFO", "u7", "file:///data/p", "/data/t", "/data/r");
    // The state the file plugins and screens read.
    assertEquals("u7", AppStates.getUserName());
    assertEquals("file:///data/p", AppStates.getPersistentPath());
    assertEquals("/data/t", AppStates.getTempPath());
    // An unknown action is reported as not handled.
    assertFalse(page.exec("AppStatesOperationsPlugin", "NOSUCHACTION").handled);
  }

  /**
   * Returns the raw message, a JSON-quoted "true" or "false".
   */
  private static String resume(CordovaPage page, String arguments) throws Exception {
    return page.exec("AppStatesOperationsPlugin", "ONRESUME", new JSONObject(arguments)).last().getMessage();
  }
}
