package com.ge.androidkeystore;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * class used to encrypt, decrypt and remove key from Android Key Store */
public class KeyStoreAndroid {
  // key store encrypt/decrypt constants
  private static final int ENCRYPT_DECRYPT_KEY_SIZE = 256;
  /**
   * This is the Base64 length of a 16-byte AES IV: ceil(16/3) = 6 groups of 4 = 24 characters, the
   * last two being "=" padding.
   */
  private static final int BASE64_LENGTH_FOR_16_BYTES = 24;
  private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS7Padding";
  private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
  private static final String TAG = "KeyStoreAndroid";

  /**
   * encrypt key using user provided keyAlias
   *
   * @param keyAlias unique alias for secret key in secure storage
   * @param input    plain text to be stored
   * @return <String> base64 encoded cipher text
   */
  public static String encryptKey(String keyAlias, String input) {
    // The output is Base64(IV) followed by Base64(ciphertext). Base64.DEFAULT ends each part with
    // a newline, so the IV part is 24 characters plus a newline. Example: a 5-byte input pads to
    // one 16-byte block, giving 24 + 1 + 24 + 1 = 50 characters.
    String encryptedText = null;

    try {
      // init cipher object
      Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
      if (cipher == null) {
        throw new RuntimeException("Failed to get Cipher instance!");
      }

      // generate secretKey
      SecretKey secretKey = generateSecretKey(keyAlias);
      // A new key is generated under keyAlias on every call, replacing any existing one. Text
      // encrypted earlier with that alias can then no longer be decrypted.
      if (secretKey == null) {
        throw new RuntimeException("Failed to generate secret key!");
      }

      // store init vector
      cipher.init(Cipher.ENCRYPT_MODE, secretKey);
      // The key store key requires randomized encryption, so init picks a random IV. That IV must
      // be read back here and stored with the ciphertext.
      byte[] initVector = cipher.getIV();
      if (initVector == null) {
        throw new RuntimeException("Failed to get initialization vector!");
      }

      // encrypt input
      byte[] cipherText =
              cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));

      // generate encrypted text with init vector at the begining
      encryptedText =
              String.format("%s%s", encodeBase64(initVector), encodeBase64(cipherText));
    } catch (Exception e) {
      // Any failure, including a null input, yields null.
      Log.e(TAG, e.getMessage());
      return encryptedText;
    }

    return encryptedText;
  }

  /**
   * decrypt encrypted key from secure storage
   *
   * @param keyAlias      unique alias for secret key in secure storage
   * @param encryptedText base64 encoded encrypted text
   * @return <String> decrypted text
   * @throws BadPaddingException,UnsupportedEncodingException,IllegalBlockSizeException, InvalidAlgorithmParameterException, IOException
   */
  public static String decryptKey(String keyAlias, String encryptedText)
          throws BadPaddingException, UnsupportedEncodingException, IllegalBlockSizeException,
          InvalidAlgorithmParameterException, IOException {
    String result = null;

    // Any failure yields null: null input, an unknown alias, a wrong key or bad padding.
    try {
      // validate input
      if (encryptedText.length() < BASE64_LENGTH_FOR_16_BYTES) {
        // Text this short cannot even hold the IV prefix.
        throw new RuntimeException("Invalid encypted text data!");
      }

      // retrieve initialization vector from the begining of stored encrypted text
      byte[] ivBytes = decodeBase64(encryptedText.substring(0, BASE64_LENGTH_FOR_16_BYTES));

      // retrieve encrypted text
      String storedEncryptedText = encryptedText.substring(BASE64_LENGTH_FOR_16_BYTES);
      if (storedEncryptedText == null) {
        throw new RuntimeException("Failed to retrieve base64 decryption key. Invalid input data!");
      }

      // decode encrypted text
      byte[] encryptedBytes = decodeBase64(storedEncryptedText);

      // get secure storage instance
      KeyStore secureStorage = KeyStore.getInstance(ANDROID_KEY_STORE);
      // The Android key store must be loaded before use. It takes no stream or password.
      secureStorage.load(null);
      if (secureStorage == null) {
        throw new RuntimeException("Failed to get secure storage instance!");
      }

      // retrieve encryption key from secure storage
      KeyStore.SecretKeyEntry keyEntry = (KeyStore.SecretKeyEntry) secureStorage.getEntry(keyAlias,
              null);
      // getEntry gives null for an unknown alias, so this fails and the method returns null.
      SecretKey secretKey = keyEntry.getSecretKey();
      if (secretKey == null) {
        throw new RuntimeException("Failed to retrieve existing secret key from secure storage!");
      }

      // create init vector
      IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);

      // init cipher object
      Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
      // The IV from the prefix must be the one used at encryption, or the first block decrypts
      // wrongly.
      cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
      final byte[] plainText = cipher.doFinal(encryptedBytes);
      result = new String(plainText, StandardCharsets.UTF_8);
    } catch (Exception e) {
      // A padding error carries no message, and Log.e throws on a null one.
      Log.e(TAG, String.valueOf(e.getMessage()));
    }

    return result;
  }

  /**
   * Returns true only when the alias is absent after deletion. Failures are logged and return
   * false.
   */
  public static boolean removeKey(String keyAlias) throws KeyStoreException {
    boolean result = false;

    try {
      // get secure storage instance
      KeyStore secureStorage = KeyStore.getInstance(ANDROID_KEY_STORE);
      secureStorage.load(null);
      if (secureStorage == null) {
        throw new RuntimeException("Failed to get secure storage instance!");
      }

      // remove key entry
      secureStorage.deleteEntry(keyAlias);

      // confirm key deletion
      result = !secureStorage.containsAlias(keyAlias);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
      return result;
    }

    return result;
  }

  /**
   * Returns false both when the alias is absent and when the key store cannot be read.
   */
  public static boolean isKeyExists(String keyAlias) throws KeyStoreException {
    boolean result = false;

    try {
      // get secure storage instance
      KeyStore secureStorage = KeyStore.getInstance(ANDROID_KEY_STORE);
      secureStorage.load(null);
      if (secureStorage == null) {
        throw new RuntimeException("Failed to get secure storage instance!");
      }

      // check if key exists
      result = secureStorage.containsAlias(keyAlias);
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
      return result;
    }

    return result;
  }

  /**
   * convert byte[] to base64 <String>
   *
   * @param byteArray input byte array
   * @return <String> base64 encoded string
   */
  private static String encodeBase64(byte[] byteArray) {
    // DEFAULT wraps lines at 76 characters and appends a trailing newline. decodeBase64 also uses
    // DEFAULT, which skips them, so decryptKey can slice at 24.
    return Base64.encodeToString(byteArray, Base64.DEFAULT);
  }

  /**
   * decode base64 string to byte[]
   *
   * @param base64EncryptedText base64 encoded encrypted text
   * @return byte[]
   */
  private static byte[] decodeBase64(String base64EncryptedText) {
    return Base64.decode(base64EncryptedText, Base64.DEFAULT);
  }

  /**
   * generate secret key using user provided keyAlias
   *
   * @param keyAlias unique alias for secret key in secure storage
   * @return <SecretKey> unique generated secret key
   * @throws NoSuchAlgorithmException,NoSuchProviderException,InvalidAlgorithmParameterException
   */
  private static SecretKey generateSecretKey(String keyAlias)
          throws NoSuchAlgorithmException, NoSuchProviderException,
          InvalidAlgorithmParameterException {
    SecretKey secretKey = null;

    try {
      KeyGenerator keyGenerator =
              KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
      // The block mode and padding must match CIPHER_TRANSFORMATION, or the key store refuses to
      // init the cipher with this key. Returns null on failure.
      keyGenerator.init(
              new KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                      .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                      .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                      .setKeySize(ENCRYPT_DECRYPT_KEY_SIZE)
                      .build());
      secretKey = keyGenerator.generateKey();
    } catch (Exception e) {
      Log.e(TAG, e.getMessage());
    }

    return secretKey;
  }
}
