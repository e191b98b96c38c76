/*
 * Encrypts and decrypts strings with the shared AesCipher instance, built from secretKey and
 * ivKey, and carries ciphertext as hex text. Any exception is logged and becomes a null result.
 */
package com.calvodor.multiVoice.crypto;

import com.calvodor.sdkbase.RKCloudLog;

public class CryptoHelper {
	private static final String logTag = CryptoHelper.class.getSimpleName();
	/**
	 * 加密-解密用的密钥
	 */
	static String secretKey = "";
	
	/**
	 * 加密-解密用到的向量
	 */
	static String ivKey = "";
	
	public static String encryptString(String src) {
		// getInstance builds the cipher only on its first call, so later key and IV arguments have
		// no effect.
		AesCipher cipher = AesCipher.getInstance(secretKey.getBytes(), ivKey.getBytes()); // 获取实例

		String encryptedStr = null;
		try {
			encryptedStr = AesCipher.toHex(cipher.encrypt(src.getBytes())); // 加密, 然后将密文转化为16进制表示
		} catch (Exception e) {
			e.printStackTrace();
			RKCloudLog.w(logTag, "en--exception info="+e.getMessage());
		}

		return encryptedStr;
	}
	
	public static String decryptString(String encryptedSrc) {
		AesCipher cipher = AesCipher.getInstance(secretKey.getBytes(), ivKey.getBytes()); // 获取实例

		String decryptedStr = null;
		try {
			// fromHex returns null for a non-hex character and an empty array for null or
			// odd-length input; whatever decrypt then throws is caught below and yields null.
			byte[] decryptedBytes = cipher.decrypt(AesCipher.fromHex(encryptedSrc)); // 解密
			decryptedStr = new String(decryptedBytes);
		} catch (Exception e) {
			e.printStackTrace();
			RKCloudLog.w(logTag, "de--exception info="+e.getMessage());
		}

		return decryptedStr;
	}
}
