/*
 * Manages JPEG capture files in a private cache subfolder and turns a picture at a content Uri
 * into a size-bounded, upright Bitmap. create makes a fresh, uniquely named empty file. restore
 * finds such a file again from its name alone, and discard deletes it. The name pattern that
 * create uses is what restore checks against. read opens the Uri three times: once for dimensions,
 * once to decode a downsampled bitmap, and once for the EXIF orientation, which it then applies
 * with a matrix.
 */
package com.calralia.pathsala;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

final class PhotoFiles {
    static File create(Context context) throws IOException {
        File directory = new File(context.getCacheDir(), "photo-captures");
        // The folder may already exist, so mkdirs only has to succeed when it is missing; its
        // failure reaches the caller as an IOException.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Could not prepare the camera");
        }
        File file = new File(directory, "student-photo-" + UUID.randomUUID() + ".jpg");
        // createNewFile returns false if the random name already exists, and that is treated as a
        // failure rather than reusing the file.
        if (!file.createNewFile()) {
            throw new IOException("Could not prepare the photo file");
        }
        return file;
    }

    static File restore(Context activityContext, String filename) {
        // Only names of the form create produces are accepted, so a name with a path separator or
        // '..' returns null before any File is built; a matching name whose file is gone also
        // yields null.
        if (!filename
                .matches("student-photo-[a-f0-9-]+\\.jpg")) {
            return null;
        }
        File directory = new File(activityContext.getCacheDir(), "photo-captures");
        File file = new File(directory, filename);
        return file.isFile() ? file : null;
    }

    static void discard(File file) {
        if (file != null) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    static Bitmap read(Context context, Uri photo) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this decode only fills outWidth and outHeight and allocates
        // no pixels.
        try (InputStream input = context.getContentResolver().openInputStream(
                photo
        )) {
            BitmapFactory.decodeStream(input, null, bounds);
        }
        // Data that is not a decodable image leaves non-positive dimensions, which are rejected
        // here.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Choose a readable image");
        }

        // Doubles the sample size until both sides fit within 1200 px; for 4000x3000, size 2 still
        // gives 2000 wide, and size 4 gives 1000x750, so it stops at 4.
        bounds.inSampleSize = 1;
        while (bounds.outWidth / bounds.inSampleSize > 1200
                || bounds.outHeight / bounds.inSampleSize > 1200) {
            bounds.inSampleSize *= 2;
        }
        bounds.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream input = context.getContentResolver().openInputStream(
                photo
        )) {
            bitmap = BitmapFactory.decodeStream(input, null, bounds);
        }
        if (bitmap == null) {
            throw new IOException("Cannot read this photo");
        }

        // Any IOException while reading EXIF is ignored and the orientation stays normal, so such
        // a photo is returned as decoded.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try (InputStream input = context.getContentResolver().openInputStream(
                photo
        )) {
            if (input != null) {
                orientation = new ExifInterface(input).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                );
            }
        } catch (IOException ignored) {
        }
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90);
                break;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90);
                matrix.postScale(-1, 1);
                break;
            // Normal or unrecognised orientation needs no transform, so the decoded bitmap itself
            // is returned.
            default:
                return bitmap;
        }
        Bitmap rotated = Bitmap.createBitmap(
                bitmap,
                0,
                0,
                bitmap.getWidth(),
                bitmap.getHeight(),
                matrix,
                true
        );
        // createBitmap can return the same instance, so the source is recycled only when a new
        // bitmap was made.
        if (rotated != bitmap) bitmap.recycle();
        return rotated;
    }
}
