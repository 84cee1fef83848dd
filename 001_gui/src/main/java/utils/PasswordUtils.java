/*
 * Encrypts and decrypts strings with AES/CBC under a key derived once by PBKDF2 from a fixed
 * password and salt. The result is the base64 IV, a colon, then the base64 ciphertext. Each step
 * is traced as a timestamped line to a PrintWriter; encrypt(String) appends to one file and
 * decrypt overwrites another.
 */
package utils;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordUtils {
    private static final byte[] SALT = "SALT_PLACEHOLDER".getBytes();
    private static final int ITERATIONS = 40000;
    private static final int KEY_LENGTH = 128;
    /**
     * Together these cache the derived key, so only the first call pays for the iterations.
     */
    private static boolean keyCreated = false;
    private static SecretKeySpec key = null;

    /**
     * Returns the cached key if set; otherwise runs PBKDF2WithHmacSHA1 for ITERATIONS rounds,
     * yielding KEY_LENGTH bits, a 16-byte AES key.
     */
    private static SecretKeySpec getSecretKey(PrintWriter pw) throws NoSuchAlgorithmException, InvalidKeySpecException {
        pw.println("[" + Logger.getDateForLog() + "] get key");
        if (keyCreated) {
            pw.println("[" + Logger.getDateForLog() + "] quickly got key");
            return key;
        } else {
            pw.println("[" + Logger.getDateForLog() + "] silent got key");
        }
        String PASSWORD = "password";
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
        pw.println("[" + Logger.getDateForLog() + "] got factory");
        PBEKeySpec keySpec = new PBEKeySpec(PASSWORD.toCharArray(), SALT, ITERATIONS, KEY_LENGTH);
        pw.println("[" + Logger.getDateForLog() + "] got spec");
        SecretKey keyTmp = keyFactory.generateSecret(keySpec);
        pw.println("[" + Logger.getDateForLog() + "] got key");
        // The derived bytes are rewrapped as an AES key spec, since the factory's key carries a
        // PBKDF2 algorithm name.
        key = new SecretKeySpec(keyTmp.getEncoded(), "AES");
        keyCreated = true;
        pw.println("[" + Logger.getDateForLog() + "] got encoded key");
        return key;
    }

    public static String encrypt(String value) throws Exception {
        // Appends to earlier trace lines; try-with-resources closes the writer even when
        // encryption throws.
        try (PrintWriter pw = new PrintWriter(new FileOutputStream("hello.txt", true))) {
            pw.println("Hello!");
            String s = encrypt(pw, value);
            pw.flush();
            return s;
        }
    }

    public static String encrypt(PrintWriter pw, String value) throws Exception {
        pw.println("[" + Logger.getDateForLog() + "] try to encrypt some value");
        key = getSecretKey(pw);
        pw.println("[" + Logger.getDateForLog() + "] created key");
        Cipher pbeCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        pw.println("[" + Logger.getDateForLog() + "] created cipher");
        // No IV is given, so the cipher creates one; it is read back from getParameters so decrypt
        // can reuse it.
        pbeCipher.init(Cipher.ENCRYPT_MODE, key);
        pw.println("[" + Logger.getDateForLog() + "] cipher initialised");
        AlgorithmParameters parameters = pbeCipher.getParameters();
        pw.println("[" + Logger.getDateForLog() + "] got parameters");
        IvParameterSpec ivParameterSpec = parameters.getParameterSpec(IvParameterSpec.class);
        pw.println("[" + Logger.getDateForLog() + "] got iv spec");
        byte[] cryptoText = pbeCipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        pw.println("[" + Logger.getDateForLog() + "] done final");
        byte[] iv = ivParameterSpec.getIV();
        pw.println("[" + Logger.getDateForLog() + "] cipher algo init");
        // The 16-byte IV encodes to 24 base64 characters. A 5-byte input pads to 16 bytes, so the
        // result is 24+1+24 = 49 characters.
        String res = base64Encode(iv) + ":" + base64Encode(cryptoText);
        pw.println("[" + Logger.getDateForLog() + "] encrypted (" + res.length() + "): " + res);
        return res;
    }

    private static String base64Encode(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static String decrypt(String value) throws Exception {
        // Opened without append, so each call overwrites decrypt.out; the writer closes before
        // decryption.
        try (PrintWriter pw = new PrintWriter("decrypt.out")) {
            key = getSecretKey(pw);
        }
        // Expects encrypt's iv:ciphertext form; a value without a colon throws
        // ArrayIndexOutOfBoundsException at index 1.
        String iv = value.split(":")[0];
        String property = value.split(":")[1];
        Cipher pbeCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        pbeCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(base64Decode(iv)));
        return new String(pbeCipher.doFinal(base64Decode(property)), StandardCharsets.UTF_8);
    }

    private static byte[] base64Decode(String value) {
        return Base64.getDecoder().decode(value);
    }
}
