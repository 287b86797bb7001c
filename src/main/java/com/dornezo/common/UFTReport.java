package com.dornezo.common;

import com.calvaro.hzyc.appstore.emember.BaseFile;

/** A report file the server lists for download: name, subject, release time, size, hash and URL. */
public class UFTReport extends BaseFile {

	private static final long serialVersionUID = 3316418546412318791L;
	private final String subject;
	private final String releaseTime;
	private final Integer fileSize;
	private final String fileHash;

	public UFTReport(String fileName, String subject, String releaseTime, Integer fileSize, String fileHash, String url) {
		super(url, fileName, null);
		this.subject = subject;
		this.releaseTime = releaseTime;
		this.fileSize = fileSize;
		this.fileHash = fileHash;
	}

	public String getSubject() {
		return subject;
	}

	public String getReleaseTime() {
		return releaseTime;
	}

	public Integer getFileSize() {
		return fileSize;
	}

	public String getFileHash() {
		return fileHash;
	}
}
