// Stand-in for appcompat's AppCompatImageView: appcompat is served, but its classes need the
// resource class androidx.appcompat.R, which only Android's Gradle build generates. A plain
// ImageView.
package androidx.appcompat.widget;

import android.content.Context;
import android.widget.ImageView;

public class AppCompatImageView extends ImageView {
  public AppCompatImageView(Context context) {
    super(context);
  }
}
