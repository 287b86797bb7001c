package com.dornezo.common;

/**
 * A report file the server lists for download: a UFTFile with its release time, size and hash, kept
 * in the user's report folder for its subject.
 */
public class UFTReport extends UFTFile {

	private static final long serialVersionUID = 3316418546412318791L;
	private String releasetime;
	private Integer fileSize;
	private String fileHash;

	public UFTReport(String fileName, String subject, String releaseTime, Integer fileSize, String fileHash, String url) {
		super(fileName, AppStates.getUserReportDirectory(subject).replace("file://", "") + "/" + fileName, subject, false);
		setUrl(url);
		this.releasetime = releaseTime;
		this.fileSize = fileSize;
		this.fileHash = fileHash;
	}

	public String getReleasetime() {
		return releasetime;
	}

	public void setReleasetime(String releasetime) {
		this.releasetime = releasetime;
	}

	public Integer getFileSize() {
		return fileSize;
	}

	public void setFileSize(Integer fileSize) {
		this.fileSize = fileSize;
	}

	public String getFileHash() {
		return fileHash;
	}

	public void setFileHash(String fileHash) {
		this.fileHash = fileHash;
	}
}
