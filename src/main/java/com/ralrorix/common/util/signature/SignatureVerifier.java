package com.ralrorix.common.util.signature;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

/** Checks that the installed package is signed with the certificate of the given SHA-1 fingerprint. */
public class SignatureVerifier {

  private final Context context;
  private final String fingerprint;

  /** @param fingerprint SHA-1 of the signing certificate, as colon-separated hex ("05:D5:..."). */
  public SignatureVerifier(Context context, String fingerprint) {
    this.context = context;
    this.fingerprint = fingerprint;
  }

  /** True only when a signing certificate of the installed package has the given fingerprint. */
  public boolean verify() {
    try {
      PackageInfo info = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
      if (info.signatures == null) {
        return false;
      }
      for (Signature signature : info.signatures) {
        if (fingerprint.equalsIgnoreCase(sha1(signature.toByteArray()))) {
          return true;
        }
      }
    } catch (Exception e) {
      return false;
    }
    return false;
  }

  private static String sha1(byte[] certificate) throws Exception {
    StringBuilder hex = new StringBuilder();
    for (byte b : MessageDigest.getInstance("SHA-1").digest(certificate)) {
      if (hex.length() > 0) {
        hex.append(':');
      }
      hex.append(String.format("%02X", b & 0xff));
    }
    return hex.toString();
  }
}
