// Host setup, for Robolectric only (robolectric.properties names it as the application): installs
// the host's AndroidKeyStore stand-in before the app runs. The app itself declares no Application.
package host;

import android.app.Application;

import java.security.Security;

public final class HostApplication extends Application {
  @Override public void onCreate() {
    super.onCreate();
    Security.addProvider(new AndroidKeyStoreProvider());
  }
}
