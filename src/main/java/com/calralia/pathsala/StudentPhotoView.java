/*
 * Shows a placeholder initial, and on its first draw with a non-empty source asks the shared
 * loader for a portrait 210 or 420 pixels wide. When the portrait arrives it replaces the initial.
 * Detaching cancels the pending ticket, and if no image had arrived, the next draw sends a new
 * request.
 */
package com.calralia.pathsala;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import java.lang.ref.WeakReference;
import java.util.Locale;

/** Self-requesting local face portrait. Workers decode, detect/crop and cache;
 *  only completion touches the UI and every view can cancel its pending work. */
final class StudentPhotoView extends AppCompatImageView {
  private final StudentPhotoLoader loader;
  private final String source;
  private final String initial;
  private final int outputWidth;
  private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
  private StudentPhotoLoader.Ticket ticket;
  private boolean requested;

  StudentPhotoView(Context context, StudentPhotoLoader loader, String photo, String name, boolean compact) {
    super(context);
    this.loader = loader;
    source = photo;
    outputWidth = compact ? 210 : 420;
    String text = name == null ? "" : name.trim();
    // A null or blank name shows "S"; otherwise the first character is uppercased with the root
    // locale, so the device language does not change it.
    initial = text.isEmpty() ? "S" : text.substring(0, 1).toUpperCase(Locale.ROOT);
    setScaleType(ImageView.ScaleType.FIT_CENTER);
    setBackgroundColor(Color.rgb(239, 242, 241));
    setContentDescription("Passport portrait: " + text);
    label.setColor(Color.rgb(96, 112, 106));
    label.setTextAlign(Paint.Align.CENTER);
  }

  @Override protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (getDrawable() == null) {
      // Show the name's initial until the portrait arrives.
      label.setTextSize(getWidth() * .38f);
      // Text size is 38% of the view width; subtracting ascent, which is negative, and descent
      // centres the glyphs vertically.
      canvas.drawText(initial, getWidth() / 2f, (getHeight() - label.ascent() - label.descent()) / 2f, label);
    }
    // Requesting from onDraw waits until the view is actually drawn, and the requested flag stops
    // a new request on every frame.
    if (!requested && source != null && !source.isEmpty()) {
      requested = true;
      // The weak reference lets a discarded view be collected while its job is pending; the
      // callback also requires the view to still be attached.
      WeakReference<StudentPhotoView> target = new WeakReference<>(this);
      ticket = loader.load(source, outputWidth, bitmap -> {
        StudentPhotoView view = target.get();
        if (view != null && view.isAttachedToWindow() && bitmap != null) view.setImageBitmap(bitmap);
      });
    }
  }

  @Override protected void onDetachedFromWindow() {
    if (ticket != null) ticket.cancel();
    // Clearing the flag only when no image arrived lets a reattached view retry, because the
    // cancelled ticket never delivers.
    if (getDrawable() == null) requested = false;
    super.onDetachedFromWindow();
  }
}
