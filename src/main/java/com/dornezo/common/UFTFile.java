/*
 * Adds a subject, an encrypted flag and a share type to the base file entry. Each constructor
 * calls the next simpler one and then sets one more field. The shortest passes a null first
 * argument to the base class and defaults subject to "" and encrypted to false.
 */
package com.dornezo.common;

import com.calvaro.hzyc.appstore.emember.BaseFile;
import com.dornezo.common.util.Logger;

public class UFTFile extends BaseFile {

	private static final long serialVersionUID = -8631153967013652276L;
	private String subject;
	
	private boolean encrypted;
	
	private String shareType;
	
	/**
	 * Leaves subject and shareType null and encrypted false; subclasses use it before setting
	 * fields themselves.
	 */
	public UFTFile(){}

	public UFTFile(String filename, String filePath){
		super(null, filename,filePath);
		this.subject = "";
		this.encrypted = false;
	}
	
	public UFTFile(String filename, String filePath, boolean encrypted) {
		this(filename, filePath);
		this.encrypted = encrypted;
	}

	public UFTFile(String fileName, String filePath, String subject, boolean encrypted) {
		this(fileName, filePath, encrypted);
		this.subject = subject;
	}
	
	/**
	 * Each call also writes the same text to the log, so logging happens wherever the object is
	 * printed or concatenated.
	 */
	@Override
	public String toString(){
		StringBuffer res = new StringBuffer();
		res.append("filename:");
		res.append(this.getFileName());
		res.append("\n");
		res.append("path:");
		res.append(this.getFilePath());
		res.append("\n");
		res.append("subject:");
		res.append(this.getSubject());
		res.append("\n");
		res.append("encrypted:");
		res.append(this.isEncrypted());
		res.append("\n");
		
		Logger.getInstance("file message").info(res.toString());
		
		
		return res.toString();
	}
	
	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public void setEncrypted(boolean encrypted) {
		this.encrypted = encrypted;
	}

	public String getShareType() {
		return shareType;
	}

	public void setShareType(String shareType) {
		this.shareType = shareType;
	}

}
