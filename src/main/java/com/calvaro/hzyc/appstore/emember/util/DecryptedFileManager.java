/*
 * Keeps a record, in the given SharedPreferences, of files decrypted in place. Each entry is keyed
 * by the MD5 of the file's path and holds the path itself. decryptAndRecord decrypts a file
 * through FileDecryptor and adds its entry, while encrypt and encryptAll re-encrypt recorded files
 * and drop their entries.
 */
package com.calvaro.hzyc.appstore.emember.util;

import com.dornezo.common.util.YCPubUtils;
import com.dornezo.common.util.Logger;
import android.content.SharedPreferences;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 解密后的文件管理器
 */
public class DecryptedFileManager {
    private static final String TAG = "DecryptedFileManager";
    public static final String SAVE_KEY = "DECRYPTED_FILES";
    /**
     * Created once in the constructor and reused by every write, and each change is followed by
     * commit(), which writes synchronously.
     */
    private SharedPreferences.Editor editor = null;
    private SharedPreferences sharedPreferences = null;

    public DecryptedFileManager(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
        editor = sharedPreferences.edit();
    }

    /**
     * Returns null for null preferences, because the constructor calls edit() on them straight
     * away.
     */
    public static DecryptedFileManager getDecryptedFileManager(SharedPreferences sharedPreferences) {
        if (sharedPreferences == null) {
            return null;
        }
        return new DecryptedFileManager(sharedPreferences);
    }

    public void put(String key) {
        editor.putString(getPathHash(key), key);
        editor.commit();
    }

    private String getPath(String key) {
        return this.sharedPreferences.getString(key, null);
    }

    /**
     * Takes the plain path and hashes it to find the entry, which is deleted only if present;
     * returns the stored path, or null when none was recorded.
     */
    public String remove(String key) {
        String removeKey = getPathHash(key);
        String value = getPath(removeKey);
        if(value != null) {
            editor.remove(removeKey);
            editor.commit();
        }
        return value;
    }

    /**
     * Returns every key in the preferences, not only path hashes, so encryptAll visits any other
     * entry stored in the same preferences as well.
     */
    public String[] getKeys() {
        Map<String, ?> all = sharedPreferences.getAll();
        Set<String> keySet = all.keySet();
        int i = 0;
        String[] values = new String[keySet.size()];
        Iterator<String> iterator = keySet.iterator();
        while (iterator.hasNext()) {
            values[i++] = iterator.next();
        }
        return values;
    }

    public void encryptAll() {
        String[] keys = getKeys();
        for(String filePathHash : keys) {
            String path;
            try {
                // A key whose value is not a string makes getString throw, so that entry is
                // dropped and skipped.
                path = getPath(filePathHash);
            } catch (Exception e) {
                editor.remove(filePathHash);
                editor.commit();
                continue;
            }
            File file = new File(path);
            // Entries whose file no longer exists are removed; existing files are re-encrypted,
            // and encrypt deletes their entry on success.
            if (path != null && file.exists()) {
                encrypt(path);
            } else {
                editor.remove(filePathHash);
                editor.commit();
            }
        }
    }

    public boolean encrypt(String decryptedPath) {
        FileDecryptor fileDecryptor = FileDecryptor.getFileDecryptor(decryptedPath);
        String pathHash = getPathHash(decryptedPath);
        // The entry is removed only when encryption succeeds, so a file that failed stays listed
        // for a later encryptAll.
        if (fileDecryptor.encrypt()) {
            editor.remove(pathHash);
            editor.commit();
            return true;
        }
        return false;
    }

    public static boolean decrypt(String path) {
        FileDecryptor fileDecryptor = FileDecryptor.getFileDecryptor(path);
        return fileDecryptor.decrypt();
    }

    public boolean decryptAndRecord(String path) {
        File file = new File(path);
        if (file.exists()) {
            if (decrypt(path)) {
                Logger.getInstance(TAG).debug("success");
                // Recorded only after a successful decrypt, under the hash of the same path string
                // passed in.
                this.put(path);
                return true;
            }
        }
        return false;
    }

    private String getPathHash(String path) {
        return YCPubUtils.md5(path);
    }

    public void removeAll() {
        editor.clear();
        editor.commit();
    }
}
