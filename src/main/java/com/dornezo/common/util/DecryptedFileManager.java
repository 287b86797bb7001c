/*
 * Records decrypted files in the given SharedPreferences, storing each path under a hash of that
 * path, so they can be encrypted again later. decryptAndRecord decrypts through FileDecryptor and
 * records the path. encrypt drops the record once FileDecryptor reports success, and encryptAll
 * walks every stored key. Each write is saved with commit before returning.
 */
package com.dornezo.common.util;

import android.content.SharedPreferences;

import com.calvaro.hzyc.appstore.emember.util.FileDecryptor;

import java.io.File;
import java.util.Iterator;
import java.util.Set;

public class DecryptedFileManager {
	private final static String TAG = "DecryptedFileManager";
	/**
	 * A single editor, made in the constructor, is reused for every write.
	 */
	private SharedPreferences.Editor editor = null;
	private SharedPreferences sharedPreferences = null;
	public final static String SAVE_KEY = "DECRYPTED_FILES";

	public DecryptedFileManager(SharedPreferences sharedPreferences) {
		this.sharedPreferences = sharedPreferences;
		this.editor = sharedPreferences.edit();
	}

	public static DecryptedFileManager getDecryptedFileManager(
			SharedPreferences sharedPreferences) {
		// Returns null instead of an instance when no preferences are given, so callers must check
		// the result.
		if (sharedPreferences == null)
			return null;
		return new DecryptedFileManager(sharedPreferences);
	}

	public void put(String path) {
		this.editor.putString(getPathHash(path), path);
		this.editor.commit();
	}

	private String getPath(String key) {
		return this.sharedPreferences.getString(key, null);
	}

	/**
	 * Returns the recorded path, or null with nothing written when the path was never recorded.
	 */
	public String remove(String path) {
		String hashKey = getPathHash(path);
		String mPath = this.getPath(hashKey);
		if (mPath != null) {
			this.editor.remove(hashKey);
			this.editor.commit();
			return mPath;
		}
		return mPath;
	}

	/**
	 * Returns every key in the preferences file, not only those written by put, so encryptAll
	 * treats the whole file as records.
	 */
	public String[] getKeys() {
		Set<String> keys = this.sharedPreferences.getAll().keySet();
		String[] args = new String[keys.size()];
		Iterator<String> iterator = keys.iterator();
		int i = 0;
		while (iterator.hasNext())
			args[i++] = iterator.next();
		return args;
	}

	/**
	 * 程序启动的时候调用这个方法，确保所有的文件都在加密状态 1，当key对应的value在本地存在，则加密
	 * 2，当key对应的value在本地不存在，则删除key
	 */
	public void encryptAll() {
		String[] keys = this.getKeys();
		for (String key : keys) {
			String path;
			// getString throws ClassCastException when the stored value is not a String, and such
			// an entry is dropped and skipped.
			try {
				path = this.getPath(key);
			} catch (Exception e) {
				this.editor.remove(key);
				this.editor.commit();
				continue;
			}
			File rememberedFile = new File(path);
			if (path != null && rememberedFile.exists()) {
				this.encrypt(path);
			} else {
				this.editor.remove(key);
				this.editor.commit();
			}
		}
	}

	/**
	 * 加密文件
	 * 
	 * @param path
	 * @return
	 */
	public boolean encrypt(String path) {
		FileDecryptor fileDecryptor = FileDecryptor.getFileDecryptor(path);
		String hashKey = this.getPathHash(path);
		// The record is removed only on success, so a file that fails to encrypt stays recorded
		// for the next encryptAll.
		if (fileDecryptor.encrypt()) {
			this.editor.remove(hashKey);
			this.editor.commit();
			return true;
		}
		return false;
	}

	/**
	 * 解密文件
	 * 
	 * @param path
	 * @return
	 */
	public static boolean decrypt(String path) {
		// Leaves the records untouched; decryptAndRecord is the call that makes encryptAll
		// re-encrypt the file.
		FileDecryptor fileDecryptor = FileDecryptor.getFileDecryptor(path);
		if (fileDecryptor.decrypt()) {
			return true;
		}
		return false;
	}

	/**
	 * 解密文件并记录
	 * 
	 * @param path
	 * @return
	 */
	public boolean decryptAndRecord(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return false;
		}
		// A missing file returns false before FileDecryptor is used, and the path is recorded only
		// after decryption succeeds.
		if (decrypt(path)) {
			Logger.getInstance(TAG).debug("success");
			put(path);
			return true;
		}
		return false;
	}

	private String getPathHash(String path) {
		return YCPubUtils.md5(path);
	}

	public void removeAll() {
		// Clears every entry in the preferences file, including keys not written by put.
		this.editor.clear();
		this.editor.commit();
	}


}
