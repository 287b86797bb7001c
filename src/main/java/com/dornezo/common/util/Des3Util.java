/*
 * Encrypts and decrypts strings with Triple DES in CBC mode with PKCS5 padding, carrying the
 * ciphertext as Base64. Each call rebuilds the key and cipher from the key string and the fixed
 * IV, so decode reverses encode only when given the same key.
 */
package com.dornezo.common.util;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * 3des算法加密解密工具类
 */
public class Des3Util {

	/**
	 * The same 8-byte IV is used by both methods, matching the 8-byte block size that CBC mode for
	 * DESede requires.
	 */
	private static final String iv = "01234567";
	private static final String encoding = "utf-8";
	/**
	 * 加密
	 * @param plainText 要加密的字符串，注意采用的字符集为utf-8
	 * @param secretKey
	 * @return 加密成功之后的base64字符串
	 * @throws Exception
	 */
	public static String encode(String plainText,String secretKey)throws Exception{

		// The key bytes use the platform default charset; DESedeKeySpec reads the first 24 bytes
		// and throws InvalidKeyException when there are fewer.
		DESedeKeySpec spec=new DESedeKeySpec(secretKey.getBytes());
		SecretKeyFactory keyFactory=SecretKeyFactory.getInstance("desede");
		SecretKey deskey=keyFactory.generateSecret(spec);
		Cipher cipher=Cipher.getInstance("desede/CBC/PKCS5Padding");
		IvParameterSpec ips=new IvParameterSpec(iv.getBytes());
		cipher.init(Cipher.ENCRYPT_MODE, deskey,ips);
		byte[] encryptData=cipher.doFinal(plainText.getBytes(encoding));
		// Base64.DEFAULT adds line breaks to the output, and decode reads the same format back.
		return new String(Base64.encode(encryptData, Base64.DEFAULT));

	}
	/**
	 * 解密
	 * @param encryptText  加密后再采用base64编码之后的字符串
	 * @param secretKey    密钥
	 * @return 解密的结果，存在中文时，采用utf-8进行编码。
	 * @throws Exception
	 */
	public static String decode(String encryptText,String secretKey)throws Exception{
		DESedeKeySpec spec=new DESedeKeySpec(secretKey.getBytes());
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
		SecretKey deskey=keyFactory.generateSecret(spec);
		Cipher cipher=Cipher.getInstance("desede/CBC/PKCS5Padding");
		IvParameterSpec ips=new IvParameterSpec(iv.getBytes());
		cipher.init(Cipher.DECRYPT_MODE, deskey,ips);
		byte[] decryptData=cipher.doFinal(Base64.decode(encryptText,Base64.DEFAULT));
		// The bytes are read as UTF-8, matching the charset encode used for the plain text.
		return new String(decryptData,encoding);
	}

}
