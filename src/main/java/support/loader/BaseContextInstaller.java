package support.loader;

import android.app.Application;

/**
 * Runs right after the application's base context is attached, where a multidex installer sits.
 * The app's minSdkVersion is 21: from there the platform itself loads every dex file of the APK,
 * so nothing is left to install.
 */
public final class BaseContextInstaller {

  private BaseContextInstaller() {
  }

  public static void install(Application application) {
  }
}
