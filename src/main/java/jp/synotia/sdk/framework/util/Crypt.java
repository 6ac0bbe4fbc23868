/*
 * Wraps one javax.crypto Cipher in an object that encrypts and decrypts byte arrays with a raw
 * key, plus static helpers for HMAC and random bytes. An instance is built only through create.
 * create fixes the transformation and the key algorithm for the cipher's whole life. Every encrypt
 * or decrypt call re-initialises the same Cipher. encrypt also records the cipher's IV in mIv,
 * which a later decrypt given no IV reuses. Because the Cipher and mIv are shared, results of
 * getIv and of IV-less decrypt depend on the call before them.
 */
package jp.synotia.sdk.framework.util;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cryptographic Cipher class
 */
public class Crypt {
    /**
     * Default transformation used by create(). ECB takes no IV, so getIV returns null and decrypt
     * runs without an IvParameterSpec.
     */
    private static final String AES_ECB_PKCS5PADDING = "AES/ECB/PKCS5Padding";

    private Cipher mCipher = null;
    private String mTransformation = null;
    /**
     * Key algorithm for SecretKeySpec, taken from the part of the transformation before the first
     * slash.
     */
    private String mAlgorithm = null;

    /**
     * IV kept from the last encryption, used when decrypt is given no IV. An encryption given no
     * IV lets the cipher make a fresh one, so no IV is used twice with the same key.
     */
    private byte[] mIv = null;

    private Crypt() {
    }

    private void checkAesTransformation() {
        if (mTransformation == null) {
            throw new NullPointerException("transformation is null");
        }
    }

    /**
     * @return Crypt using the transformation AES/ECB/PKCS5Padding
     * @throws NoSuchPaddingException
     * @throws NoSuchAlgorithmException
     */
    public static Crypt create() throws NoSuchAlgorithmException, NoSuchPaddingException {
        return create(AES_ECB_PKCS5PADDING);
    }

    /**
     * A null transformation fails with NullPointerException at indexOf. An unknown one fails in
     * Cipher.getInstance before the instance is returned.
     */
    public static Crypt create(String transformation)
            throws NoSuchPaddingException, NoSuchAlgorithmException {
        Crypt crypt = new Crypt();
        // For example, "AES/CBC/PKCS5Padding" yields the algorithm "AES", and a plain "AES" with
        // no slash is used whole.
        int index = transformation.indexOf('/');
        if (index < 0) {
            crypt.mAlgorithm = transformation;
        } else {
            crypt.mAlgorithm = transformation.substring(0, index);
        }
        crypt.mTransformation = transformation;
        crypt.mCipher = Cipher.getInstance(transformation);
        return crypt;
    }

    public static byte[] createMac(String algorithm, byte[] data, byte[] key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        if (data == null || key == null) {
            throw new NullPointerException("data or key is null");
        }

        // A null or empty algorithm falls back to HmacSHA256, so hmacSha256 and createMac(null,
        // ...) give the same bytes.
        if (algorithm == null || algorithm.isEmpty()) {
            algorithm = "HmacSHA256";
        }
        SecretKeySpec spec = new SecretKeySpec(key, algorithm);
        Mac mac = Mac.getInstance(algorithm);
        mac.init(spec);
        return mac.doFinal(data);
    }

    public static byte[] createRandomBytes(int size) {
        if (size < 0) {
            throw new IllegalArgumentException("size is negative");
        }
        // A size of 0 returns an empty array. Each call makes a new SecureRandom.
        byte[] bytes = new byte[size];
        SecureRandom sr = new SecureRandom();
        sr.nextBytes(bytes);
        return bytes;
    }

    public static byte[] hmacSha256(byte[] data, byte[] key)
            throws NoSuchAlgorithmException, InvalidKeyException {
        return createMac("HmacSHA256", data, key);
    }

    public byte[] decrypt(byte[] data, byte[] key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        return decrypt(data, null, key);
    }

    public byte[] decrypt(byte[] data, byte[] iv, byte[] key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        if (data == null || key == null) {
            throw new NullPointerException("data or key is null");
        }

        checkAesTransformation();

        IvParameterSpec paramSpec = null;
        // If no IV is passed, the one saved by this instance's last encrypt is used. With ECB that
        // saved value is null, so the cipher is initialised without parameters.
        if (iv == null) {
            iv = mIv;
        }
        if (iv != null) {
            paramSpec = new IvParameterSpec(iv);
        }

        // The key bytes are used as given. Their length must suit the algorithm, or init throws
        // InvalidKeyException.
        SecretKeySpec spec = new SecretKeySpec(key, mAlgorithm);
        if (paramSpec != null) {
            mCipher.init(Cipher.DECRYPT_MODE, spec, paramSpec);
        } else {
            mCipher.init(Cipher.DECRYPT_MODE, spec);
        }
        return mCipher.doFinal(data);
    }

    public byte[] encrypt(byte[] data, byte[] key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        return encrypt(data, null, key);
    }

    public byte[] encrypt(byte[] data, byte[] iv, byte[] key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException,
            IllegalBlockSizeException {
        if (data == null || key == null) {
            throw new NullPointerException("data or key is null");
        }

        checkAesTransformation();

        IvParameterSpec paramSpec = null;
        if (iv != null) {
            paramSpec = new IvParameterSpec(iv);
        }

        SecretKeySpec spec = new SecretKeySpec(key, mAlgorithm);
        if (paramSpec != null) {
            mCipher.init(Cipher.ENCRYPT_MODE, spec, paramSpec);
        } else {
            // With no IV and a mode that needs one, such as CBC, the provider generates a random
            // IV during init.
            mCipher.init(Cipher.ENCRYPT_MODE, spec);
        }
        // Read after init and before doFinal, so a generated IV is captured. For example,
        // encrypt(data, null, key) in CBC stores the new IV, and a following decrypt(cipherText,
        // key) on the same instance reuses it.
        mIv = mCipher.getIV();
        return mCipher.doFinal(data);
    }

    /**
     * Returns the IV of the cipher's latest init, whether that was for encrypt or decrypt. It is
     * null for ECB.
     */
    public byte[] getIv() {
        return mCipher.getIV();
    }
}
