/*
 * Checks that SignatureVerifier.verify accepts a colon-separated fingerprint only when it matches
 * the app's installed signing certificate, before and after a known signature is installed through
 * Robolectric's shadow PackageManager.
 */
package com.ralrorix.common.util.signature;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SignatureVerifierTest {

  @Test
  public void acceptsOnlyTheFingerprintOfTheSigningCertificate() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    String unsigned = "05:D5:A7:03:17:74:2A:44:6F:C3:48:07:9D:FA:61:61:FD:14:6A:11";
    assertFalse(new SignatureVerifier(context, unsigned).verify());

    PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    // Gives the app's package record a single certificate of three bytes; installPackage replaces
    // the shadow's record, so later lookups see this signature.
    info.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
    shadowOf(context.getPackageManager()).installPackage(info);
    // SHA-1 of the bytes 01 02 03
    String own = "70:37:80:71:98:C2:2A:7D:2B:08:07:37:1D:76:37:79:A8:4F:DF:CF";
    // Passing the lowercase form shows that the comparison ignores the case of the hex digits.
    assertTrue(new SignatureVerifier(context, own.toLowerCase()).verify());
    assertFalse(new SignatureVerifier(context, unsigned).verify());
  }
}
