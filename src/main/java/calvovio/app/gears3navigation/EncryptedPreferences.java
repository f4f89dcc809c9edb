/*
 * Stores strings in a private SharedPreferences file, with each value AES-encrypted in CBC mode
 * and Base64-encoded. When encryptKeys is set, each key name is also encrypted in ECB mode. The
 * constructor builds three ciphers, and initCiphers gives all of them one key, the SHA-256 digest
 * of the secret, so the same secret must be supplied again to read values back. putString2 and
 * getString both turn the caller's key into its stored name through encryptKey before touching the
 * file. Crypto and encoding failures surface as the unchecked CryptoException.
 */
package calvovio.app.gears3navigation;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptedPreferences {

    private final SharedPreferences preferences;

    private final Cipher encryptCipher;
    private final Cipher decryptCipher;
    private final Cipher keyCipher;

    private final boolean encryptKeys;

    public EncryptedPreferences(Context context, String preferenceName, String secret, boolean encryptKeys) {
        try {

            encryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            decryptCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            keyCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");

            // Must come after the getInstance calls, because createIv reads encryptCipher's block
            // size and initCiphers initializes all three ciphers.
            this.initCiphers(secret);

            this.preferences = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);

            this.encryptKeys = encryptKeys;
        } catch (GeneralSecurityException e) {
            throw new CryptoException(e);
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
    }

    /**
     * Wraps checked crypto and encoding exceptions so the public methods need no throws clauses.
     */
    public static class CryptoException extends RuntimeException {
        public CryptoException(Throwable e) {
            super(e);
        }
    }

    /**
     * doFinal returns the cipher to its initialized state, so the same instance serves the next
     * call. A wrong secret or corrupt stored data shows up here as a CryptoException.
     */
    private static byte[] doCipher(Cipher cipher, byte[] bytes) {
        try {
            return cipher.doFinal(bytes);
        } catch (final Exception e) {
            throw new CryptoException(e);
        }
    }

    /**
     * aKey is already the stored name and is not passed through encryptKey again; commit writes
     * synchronously.
     */
    private void putEncrypted(String aKey, String value) {
        String encrypted = encrypt(value, encryptCipher);

        preferences.edit().putString(aKey, encrypted).commit();
    }

    // keys go through ECB so the same key always maps to the same stored name
    private String encryptKey(String key) {
        return (encryptKeys ? encrypt(key, keyCipher) : key);
    }


    protected byte[] sha256(String s) throws UnsupportedEncodingException, NoSuchAlgorithmException{
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.reset();
        // The digest is always 32 bytes, so the AES key is 256 bits whatever the length of the
        // secret.
        return digest.digest(s.getBytes("UTF-8"));
    }

    protected String decrypt(String value) {
        // Expects the NO_WRAP Base64 text that encrypt produces.
        final byte[] bytes = Base64.decode(value, Base64.NO_WRAP);

        byte[] bval = doCipher(decryptCipher, bytes);
        try {
            return new String(bval, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
    }

    protected String encrypt(String value, Cipher cipher) {
        byte[] thedigest = null;
        try {
            thedigest = doCipher(cipher, value.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new CryptoException(e);
        }
        return Base64.encodeToString(thedigest, Base64.NO_WRAP);
    }

    protected IvParameterSpec createIv() {
        byte[] iv = new byte[encryptCipher.getBlockSize()];
        System.arraycopy("".getBytes(), 0, iv, 0, Math.min("".getBytes().length, encryptCipher.getBlockSize()));
        return new IvParameterSpec(iv);
    }

    protected SecretKeySpec createKey(String secret) throws UnsupportedEncodingException, NoSuchAlgorithmException{
        final byte[] key = sha256(secret);
        return new SecretKeySpec(key, "AES/CBC/PKCS5Padding");
    }

    public String getString(String key) {
        if(preferences.contains(encryptKey(key))) {
            // A missing entry returns null, so the "" default is never decrypted because contains
            // was checked first.
            final String encrypted = preferences.getString(encryptKey(key), "");
            return decrypt(encrypted);
        }

        return null;
    }

    protected void initCiphers(String secret) throws UnsupportedEncodingException, InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException{
        IvParameterSpec ivSpec = createIv();
        SecretKeySpec secretKey = createKey(secret);

        encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);
        decryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
        keyCipher.init(Cipher.ENCRYPT_MODE, secretKey);


    }

    public void putString2(String key, String value) {
        // A null value removes the entry instead of storing it, so getString later returns null
        // for that key.
        if (value == null)
            preferences.edit().remove(encryptKey(key)).commit();
        else
            putEncrypted(encryptKey(key), value);
    }

}
