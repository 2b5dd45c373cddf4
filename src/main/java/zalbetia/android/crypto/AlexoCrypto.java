package zalbetia.android.crypto;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES/CBC/PKCS5Padding with the key and iv the server hands out (k1, k2).
 */
public class AlexoCrypto {

	private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";

	/** Returns the ciphertext as Base64 text without line breaks. */
	public static String encryptAES(byte[] key, byte[] iv, byte[] clear) throws Exception {
		return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(clear), Base64.NO_WRAP);
	}

	public static byte[] decryptAES(byte[] key, byte[] iv, byte[] encrypted) throws Exception {
		return cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(encrypted);
	}

	private static Cipher cipher(int mode, byte[] key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}
}
