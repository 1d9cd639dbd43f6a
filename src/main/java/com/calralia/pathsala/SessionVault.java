/*
 * Keeps a server and token pair encrypted with AES-GCM in a named private SharedPreferences file,
 * using one Android Keystore key shared by every storage name. save encrypts the pair as JSON and
 * writes the IV and ciphertext as Base64. read reverses this, and on any failure it clears the
 * storage and signs out. clear does those two steps directly.
 */
package com.calralia.pathsala;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONObject;

final class SessionVault {
  private static final String ALIAS = "pathsala_device_session";
  private final Context context;
  private final String storage;

  SessionVault(Context context) {
    this(context, "device_session");
  }

  SessionVault(Context context, String storage) {
    this.context = context.getApplicationContext();
    this.storage = storage;
  }

  /**
   * Creates the key on first use; the keystore must be loaded with null before it can be queried.
   */
  private SecretKey key() throws Exception {
    KeyStore keys = KeyStore.getInstance("AndroidKeyStore");
    keys.load(null);
    if (!keys.containsAlias(ALIAS)) {
      KeyGenerator generator = KeyGenerator.getInstance(
          KeyProperties.KEY_ALGORITHM_AES,
          "AndroidKeyStore"
      );
      generator.init(new KeyGenParameterSpec.Builder(
          ALIAS,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
      ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
          .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
          .build());
      generator.generateKey();
    }
    return (SecretKey) keys.getKey(ALIAS, null);
  }

  void save(String server, String token) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
    // No IV is supplied, so the cipher picks a fresh one, which is read back with getIV and stored
    // beside the ciphertext.
    cipher.init(Cipher.ENCRYPT_MODE, key());
    String value = Api.json("server", server, "token", token).toString();
    byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
    // commit writes synchronously, so a false result becomes an exception rather than a session
    // that was silently not saved.
    if (!context.getSharedPreferences(storage, Context.MODE_PRIVATE).edit()
        .putString("iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
        .putString("value", Base64.encodeToString(encrypted, Base64.NO_WRAP))
        .commit()) {
      throw new IOException("Could not save the device session");
    }
  }

  JSONObject read() {
    try {
      SharedPreferences preferences =
          context.getSharedPreferences(storage, Context.MODE_PRIVATE);
      String encoded = preferences.getString("value", null);
      String ivText = preferences.getString("iv", null);
      if (encoded == null || ivText == null) return null;
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The 128-bit tag length is used for decryption; altered or mismatched data fails in
      // doFinal.
      cipher.init(
          Cipher.DECRYPT_MODE,
          key(),
          new GCMParameterSpec(128, Base64.decode(ivText, Base64.NO_WRAP))
      );
      String value = new String(
          cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)),
          StandardCharsets.UTF_8
      );
      return new JSONObject(value);
    } catch (Exception error) {
      clear();
      return null;
    }
  }

  void clear() {
    FirebaseBridge.signOut();
    // Removes every key in this storage, including both iv and value.
    context.getSharedPreferences(storage, Context.MODE_PRIVATE).edit().clear().commit();
  }
}
