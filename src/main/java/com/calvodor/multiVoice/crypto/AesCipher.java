package com.calvodor.multiVoice.crypto;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class provides a wrapper for encrypting and decrypting byte arrays with AES, and for converting
 * byte arrays to hex encoded Strings and hex encoded Strings back to byte arrays.
 *
 * The cryptographic cipher uses CBC mode, with 16*8 bit key, and 16 byte of IV.
 */
final class AesCipher {
    private String transformation = null;
    private static AesCipher instance = null;

    private byte[] key = new byte[16];
    private byte[] iv = new byte[16];

    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;

    private AesCipher(byte[] key, byte[] iv) throws Exception {
        if (key == null || key.length != 16) {
            throw new RuntimeException("Secret key must be 16 bytes");
        }
        if (iv == null || iv.length != 16) {
            throw new RuntimeException("IV must be 16 bytes");
        }

        System.arraycopy(key, 0, this.key, 0, this.key.length);
        System.arraycopy(iv, 0, this.iv, 0, this.iv.length);
        transformation = "AES/CBC/PKCS5Padding";
        
        
        SecretKeySpec skeySpec = new SecretKeySpec(this.key, "AES");
        IvParameterSpec ivParamSpec = new IvParameterSpec(this.iv);
        encryptCipher = Cipher.getInstance(transformation);
        decryptCipher = Cipher.getInstance(transformation);
        encryptCipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParamSpec);
        decryptCipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParamSpec);
    }

    public final byte[] encrypt(byte[] msg) throws Exception {
        return encryptCipher.doFinal(msg);
    }

    public final byte[] decrypt(byte[] cipherText) throws Exception {
        return decryptCipher.doFinal(cipherText);
    }

    /**
     * A routine to encode a byte array as a hex string
     *
     * @param buf the bytes to encode
     *
     * @return a String that has each byte in hex, thus the String is double the length of the
     *         original byte array
     */
    public static String toHex(byte buf[]) {
        StringBuffer strbuf = new StringBuffer(buf.length * 2);
        for (int i = 0; i < buf.length; i++) {
            if (((int) buf[i] & 0xff) < 0x10) strbuf.append("0");
            strbuf.append(Integer.toString((int) buf[i] & 0xff, 16));
        }
        return strbuf.toString();
    }

    /**
     * A routine to decode a String into a byte array
     *
     * @param hex a String of hex characters (0-9,a,b,c,d,e,f). Case does not matter. The length of
     *            of the String must be even, since each byte is encoded by two characters.
     *
     * @return the decoded bytes, half the length of the hex String.
     */
    public static byte[] fromHex(String hex) {
        int bad = -1;
        if (hex != null && hex.length() % 2 == 0) {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                int high = hexValue(hex.charAt(i * 2));
                int low = hexValue(hex.charAt(i * 2 + 1));
                if (high == bad || low == bad) return null;
                bytes[i] = (byte) (high * 16 + low);
            }
            return bytes;
        } else {
            return new byte[0];
        }
    }

    private static int hexValue(char ch) {
        if (ch >= '0' && ch <= '9') return ch - '0';
        if (ch >= 'A' && ch <= 'F') return ch - 'A' + 10;
        if (ch >= 'a' && ch <= 'f') return ch - 'a' + 10;
        return -1;
    }
    
    public static AesCipher getInstance(byte[] key, byte[] iv) {
    	if (instance == null) {
    		try {
				instance = new AesCipher(key, iv);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return instance;
	}
    
}
