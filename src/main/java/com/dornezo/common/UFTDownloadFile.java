/*
 * Extends the file entry with download metadata: key, size, modification time, hash, zone and
 * directory. It can persist itself into the "downloadinfo" table under the current user, or
 * serialize itself to JSON. Its two constructors differ in whether a URL and a local file path are
 * known.
 */
package com.dornezo.common;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;

public class UFTDownloadFile extends UFTFile {
	
	private static final long serialVersionUID = -3439291377620496837L;
	protected String filePk;
	protected long fileSize=0;
	protected String timeStamp;
	protected String hash;
	protected String dirPath;
	private String zoneName;

	
	/**
	 * Builds an entry that is not yet located, with the URL and file path set to empty strings.
	 */
	public UFTDownloadFile(String filepk,String filename,Integer filesize ,String mtime,String md5,String zonename, String dirpath){
		super();
		this.filePk = filepk;
		this.setFileName(filename);
		this.setUrl("");
		this.fileSize = filesize;
		this.timeStamp = mtime;
		this.hash = md5;
		this.zoneName = zonename;
		this.dirPath = dirpath;
		this.setFilePath("");
	}
	
	public UFTDownloadFile(String filepk,String filename, String fileurl, Integer filesize,String mtime,String md5,String zonename, String dirpath ,String path){
		super();
		this.filePk = filepk;
		this.setFileName(filename);
		this.setUrl(fileurl);
		this.fileSize = filesize;
		this.timeStamp = mtime;
		this.hash = md5;
		this.zoneName = zonename;
		this.dirPath = dirpath;
		this.setFilePath(path.replace("file://", "") + "/" + filename);
		
	}
	public String getZoneName() {
		return zoneName;
	}
	public void setZoneName(String zoneName) {
		this.zoneName = zoneName;
	}

	public String getFilepk() {
		return filePk;
	}
	
	public void setFileSize(long size){
		this.fileSize = size;
	}
	
	public long getFileSize(){
		return fileSize;
	}
	
	public String getFilehash(){
		return hash;
	}
	
	public String getTimestamp(){
		return timeStamp;
	}

	/**
	 * Deletes any row with the same filePk, user and zone, then inserts a fresh one, so each key
	 * has at most one row. The user comes from AppStates at call time. A null database is a no-op.
	 */
	public void updateToDownloadInfo(SQLiteDatabase db){
		if (db == null){
			return ;
		}
		String userName = AppStates.getUserName();
		db.delete("downloadinfo", "filePk = ? and username = ? and zonename = ?", new String[]{filePk, userName, zoneName});
		ContentValues values = new ContentValues();
		values.put("filepk", 		filePk);
		values.put("filename", 			getFileName());
		values.put("fileurl", 			getUrl());
		values.put("filesize", 		fileSize);
		values.put("mtime", 		timeStamp);
		values.put("md5", 			hash);
		values.put("zonename", 		zoneName);
		// The "dirpath" column holds the full file path, not the dirPath field.
		values.put("dirpath", 		getFilePath());
		values.put("username", 		userName);
		db.insert("downloadinfo", null, values);
	}
	
	public JSONObject toJSONObject(){
		JSONObject json = new JSONObject();
		try {
			json.put("filepk", filePk);
			json.put("filename", getFileName());
			json.put("fileurl", getUrl());
			json.put("filesize", fileSize);
			json.put("mtime", timeStamp);
			json.put("md5", hash);
			json.put("zonename", zoneName);
			json.put("dirpath", dirPath);
			json.put("path", "file://" + getFilePath());
		}catch (Exception e) {

		}
		return json;
	}

}
