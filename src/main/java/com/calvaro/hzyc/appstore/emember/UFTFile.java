/*
 * A BaseFile with a subject, an encrypted flag and a share type. The constructors chain from four
 * arguments down to two. The two-argument one passes a null url to BaseFile and sets subject to ""
 * and encrypted to false, and the longer ones then overwrite those values; the no-argument form
 * sets none of them. toString builds a four-line summary and writes it to the log on each call.
 */
package com.calvaro.hzyc.appstore.emember;

import com.dornezo.common.util.Logger;

/**
 * 文件信息。
 *	<p>
 *		e.g.
 *		<blockquote><pre>
 *     file.setFileName(filename);
 *         // "filename" is a文件名字符串，包含扩展名.
 *     file.setFilePath( path );
 *         // "path"是不包含“file://”的文件系统绝对路径字符串，比如：“/sdcard/EMember/e.png"
 *         // 该路径字符串可以直接用于初始化File对象，如：
 *         // File myFile = new File("/sdcard/EMember/e.png")；
 *         // 另，PhoneGap中经常用到的类似“file:///sdcard/EMember/e.png”
 *         // 的格式称为“规范路径”（Canonical Path），该规范路径跟本方法中的绝对路径的关系是：
 *         // 规范路径 == "file://" +  绝对路径
 * </pre></blockquote>
 *		</p>
 */
public class UFTFile extends BaseFile{

    private static final long serialVersionUID = -8631153967013652276L;
    private String subject;
    private boolean encrypted;
    /**
     * Only setShareType sets this, so it is null until that is called.
     */
    private String shareType;

	/**
	 * 
	 * Default constructor
	 */
	public UFTFile() 
	{
		super();

	}

	/**
	 * 	Constructor
	 * 	@param filename 文件名称
	 *  @param path 带路径文件名称
	 */
	public UFTFile(String filename, String path) 
	{
		super(null, filename, path);
		this.subject = "";
		this.encrypted = false;
	}
	
	public UFTFile(String filename, String path, boolean encrypted) 
	{
		this(filename, path);
		this.encrypted = encrypted;
	}
	
	public UFTFile(String filename, String path, String subject, boolean encrypted) 
	{
		this(filename, path, encrypted);
		this.subject = subject;
	}
	

	@Override
	public String toString()
	{
		// String concatenation and debug printing call this method, so they also produce a log
		// entry.
		StringBuffer message = new StringBuffer();
		
		message.append("filename:").append(getFileName()).append("\n");
		message.append("path:").append(getFilePath()).append("\n");
		message.append("subject:").append(getSubject()).append("\n");
		message.append("encrypted:").append(isEncrypted()).append("\n");
		
		Logger.getInstance("file message").info(message.toString());
		return message.toString();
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
