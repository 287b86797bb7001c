/*
 * A UFTFile that carries download metadata: a file key, size, hash, modification time, zone and
 * directory path. It can be written to the "downloadinfo" table, replacing any earlier row for the
 * same file key, current user and zone, or turned into a JSON object. Both constructors go through
 * the no-argument UFTFile constructor, so subject stays null and encrypted stays false.
 */
package com.calvaro.hzyc.appstore.emember;

import com.dornezo.common.AppStates;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

public class UFTDownloadFile extends UFTFile {
    private static final long serialVersionUID = -3439291377620496837L;
    protected String filePk;
    protected long fileSize = 0;
    protected String hash;
    protected String timeStamp;
    private String zoneName;
    protected String dirPath;

    public String getZoneName() {
        return zoneName;
    }

    public void setZoneName(String zoneName) {
        this.zoneName = zoneName;
    }

    public String getFilepk() {
        return filePk;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    /**
     * Leaves url and filePath empty; filesize is unboxed, so passing null throws
     * NullPointerException.
     */
    public UFTDownloadFile(String fpk, String filename,Integer filesize,String mtime,String md5,String zoneName,String dirPath) {
        this.filePk = fpk;
        this.setFileName(filename);
        this.setUrl("");
        this.fileSize = filesize;
        this.timeStamp = mtime;
        this.hash = md5;
        this.zoneName = zoneName;
        this.dirPath = dirPath;
        this.setFilePath("");
    }


    public UFTDownloadFile(String fpk, String filename,String url,Integer filesize,String mtime,String md5,String zoneName,String dirPath,String path) {
        this.filePk = fpk;
        this.setFileName(filename);
        this.setUrl(url);
        this.fileSize = filesize;
        this.timeStamp = mtime;
        this.hash = md5;
        this.zoneName = zoneName;
        this.dirPath = dirPath;
        this.setFilePath(path.replace("file://", "") + "/" + filename);
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFilehash() {
        return hash;
    }

    public String getTimestamp() {
        return timeStamp;
    }

    public void updateToDownloadInfo(SQLiteDatabase db){
        if(db != null){
            String userName = AppStates.getUserName();
            // Deleting first means this method leaves at most one row per file key, user and zone;
            // the user name is read from the shared app state when the call is made. The "dirpath"
            // column receives the full file path, not the dirPath field.
            db.delete("downloadinfo", "filePk = ? and username = ? and zonename = ?", new String[]{filePk, userName, zoneName});
            ContentValues cv = new ContentValues();
            cv.put("filepk", filePk);
            cv.put("filename", getFileName());
            cv.put("fileurl", getUrl());
            cv.put("filesize", fileSize);
            cv.put("mtime", timeStamp);
            cv.put("md5", hash);
            cv.put("zonename", zoneName);
            cv.put("dirpath", getFilePath());
            cv.put("username", userName);
            db.insert("downloadinfo", null, cv);

        }
    }

    public JSONObject toJSONObject(){
        JSONObject jo = new JSONObject();
        try {
            jo.put("filepk", filePk);
            jo.put("filename", getFileName());
            jo.put("fileurl", getUrl());
            jo.put("filesize", fileSize);
            jo.put("mtime", timeStamp);
            jo.put("md5", hash);
            jo.put("zonename", zoneName);
            jo.put("dirpath", dirPath);
            jo.put("path", "file://" + getFilePath());
        } catch (Exception e) {}
        return jo;
    }
}
