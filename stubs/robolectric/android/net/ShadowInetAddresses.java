/*
 * Host fix (Robolectric shadow): on the JVM host InetAddresses.isNumericAddress also answers true
 * for a host name that resolves, such as "localhost"; on Android only a literal IPv4 or IPv6
 * address is numeric.
 */
package android.net;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(InetAddresses.class)
public class ShadowInetAddresses {

  @Implementation
  protected static boolean isNumericAddress(String address) {
    return address.matches("\\d{1,3}(\\.\\d{1,3}){3}") || address.contains(":");
  }
}
