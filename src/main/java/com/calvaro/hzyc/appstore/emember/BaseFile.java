package com.calvaro.hzyc.appstore.emember;

import java.io.Serializable;

public class BaseFile implements Serializable {
    /**
     * Changing this makes previously serialized instances unreadable.
     */
    private static final long serialVersionUID = -8138429616348675429L;
    private String url;
    private String fileName;
    private String filePath;
    private String mimeType;

    public BaseFile() {
        super();
    }

    public BaseFile(String url, String fileName, String path) {
        super();
        this.url = url;
        this.fileName = fileName;
        this.filePath = path;
    }
    public String getFileName() {
        return fileName;
    }

    /**
     * Cuts at the last dot, as getExtension does, so "a.b.pdf" gives "a.b". A name with no dot, or a leading dot such as
     * ".cfg", is kept whole. Null and "" are returned as they are.
     */
    public String getFileNameWithoutExtension(){
        String newFileName = getFileName();
        if(!( newFileName == null || newFileName.isEmpty() )){
            int dotPos = newFileName.lastIndexOf(".");
            if(dotPos > 0){
                newFileName = newFileName.substring(0,dotPos);
            }
        }

        return newFileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }
    public void setUrl(String url) {
        this.url = url;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    /**
     * Takes the text after the last dot, so "a.b.pdf" gives "pdf". With no dot, lastIndexOf gives
     * -1 and the whole name is returned. A null name throws.
     */
    public String getExtension() {
        String filename = getFileName();
        return filename.substring(filename.lastIndexOf(".") + 1);
    }

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
