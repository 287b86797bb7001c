/*
 * Keeps an ordered list of BaseFile entries and builds such lists from JSON. Lookups by position
 * or by name return null or -1 when nothing matches, except get, which goes straight to the list
 * and can throw. parseUFTFileJson turns a file description with an optional nested "list" into
 * UFTFile entries. parseUFTReportJson turns a "reportFiles" array into report entries. On failure
 * both return an empty list rather than null or a partial result.
 */
package com.calvaro.hzyc.appstore.emember;

import com.dornezo.common.UFTReport;
import com.dornezo.common.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseFiles implements Serializable {
    public static final String TAG = "BaseFiles";
    private static final long serialVersionUID = 8446140105718292815L;
    private List<BaseFile> files ;


    public BaseFiles(){
        files = new ArrayList<BaseFile>();
    }

    public void add(BaseFile file){
        files.add(file);
    }

    public BaseFile get(int location){
        return files.get(location);
    }

    public String[] getFileNames(){
        List<String> filenames = new ArrayList<String>();

        for(BaseFile file:files){
            String filename = file.getFileName();
            filenames.add(filename);
        }

        return filenames.toArray(new String[filenames.size()]);
    }

    public List<String> getFileNamesWithoutExtension(){
        List<String> filenames = new ArrayList<String>();

        for(BaseFile file:files){
            filenames.add(file.getFileNameWithoutExtension());
        }

        return filenames;
    }
    /**
     * Returns the index of the first entry whose name equals filename exactly, or -1 when filename
     * is null or empty or nothing matches.
     */
    public int getPositionWithFileName(String filename ){
        if(! (filename == null || filename.isEmpty())) {
            int i = 0;

            for (BaseFile file : files) {
                if (!file.getFileName().equals(filename)) {
                    i++;
                } else {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * Unlike get, an index outside 0..size-1 yields null rather than an exception.
     */
    public BaseFile getFileWithPosition(int position){
        BaseFile returnFile = null;

        if(position < 0 || position >= files.size()){
            returnFile = null;
        }else{
            returnFile = files.get(position);
        }

        return returnFile;
    }

    /**
     * Returns null on an empty list, as getLastFile does.
     */
    public BaseFile getFirstFile(){
        BaseFile firstFile = null;

        if(!files.isEmpty()){
            firstFile = files.get(0);
        }

        return firstFile;
    }

    public BaseFile getLastFile(){
        BaseFile lastFile = null;

        if(!files.isEmpty()){
            lastFile = files.get(files.size() - 1);
        }
        return lastFile;
    }

    public int size(){
        return files.size();
    }

    public boolean isEmpty(){
        return files.isEmpty();
    }

    public void clear(){
        files.clear();
    }

    public static BaseFiles parseUFTFileJson(String dataString) {
        BaseFiles fileList = new BaseFiles();
        try {
            JSONObject data = new JSONObject(dataString);
            String filename = data.getString("filename");
            // The top-level name needs a dot after its last / or \ separator, otherwise the list
            // comes back empty: "docs/a.pdf" has its dot at 6 after the slash at 4 and is
            // accepted, while "v1.2/readme" (dot 2, slash 4) and "readme" (-1 against -1) are
            // rejected.
            int dotPos = filename.indexOf('.');
            int slashPos = Math.max(filename.lastIndexOf('/'),filename.lastIndexOf('\\'));
            if(dotPos <= slashPos){
                return fileList;
            }

            String path = data.optString("path");
            path = path.replace("file://", "");
            String subject = data.optString("subject");
            boolean encrypted = data.optBoolean("encrypted", false);
            String shareType = data.optString("shareType");
            UFTFile currentFile = new UFTFile(filename, path, subject, encrypted);
            currentFile.setShareType(shareType);
            fileList.add(currentFile);

            if (data.has("list")) {

                JSONArray fileArray = data.getJSONArray("list");
                // Nested entries inherit the top-level path, subject and encrypted flag when their
                // own are absent; they get no share type, and their names are not checked for a
                // dot.
                for (int i = 0; i < fileArray.length(); i++) {
                    JSONObject jo = fileArray.getJSONObject(i);
                    String fname = jo.getString("filename");
                    String fpath;
                    if(jo.has("path")) {
                        fpath = jo.optString("path");
                        fpath = fpath.replace("file://", "");
                    }else{
                        fpath = path;
                    }
                    String fsubject = jo.optString("subject", subject);
                    boolean fencrypted = jo.optBoolean("encrypted", encrypted);

                    fileList.add(new UFTFile(fname, fpath, fsubject, fencrypted));
                }
            }

        } catch (Exception e) {
            // Any failure, such as malformed JSON or a missing "filename" at the top level or in
            // any entry, discards everything parsed so far.
            Logger.getInstance(TAG).error("Parsing json data to object."+e);
            fileList.clear();
        }
        return fileList;
    }

    public static BaseFiles parseUFTReportJson(JSONObject data) {
        BaseFiles fileList = new BaseFiles();
        boolean hasReports = data.has("reportFiles");
        try {
            if(hasReports){
                // Without "reportFiles" the result is empty; otherwise every report takes this one
                // top-level subject.
                String subject = data.optString("subject");

                JSONArray reportArray = data.getJSONArray("reportFiles");
                for(int i = 0; i < reportArray.length(); i++){
                    JSONObject tmpObj = reportArray.getJSONObject(i);
                    String fName = tmpObj.optString("fileName", "");
                    String fReleaseTime = tmpObj.optString("releaseTime", "");
                    Integer fSize = tmpObj.optInt("fileSize", -1);
                    String fileHash = tmpObj.optString("fileHash", "");
                    String url = tmpObj.optString("url", "");

                    // Validation is all-or-nothing: a single entry whose name, release time, hash
                    // or url is missing or empty, or whose size is absent (default -1) or
                    // negative, empties the whole list.
                    if(fName.isEmpty() || fReleaseTime.isEmpty()|| fSize < 0 || fileHash.isEmpty() || url.isEmpty()){

                        fileList.clear();
                        return fileList;

                    }

                    UFTReport report = new UFTReport(fName, subject, fReleaseTime, fSize, fileHash, url);
                    fileList.add(report);

                }
            }
        } catch(JSONException e) {
            Logger.getInstance(TAG).error("Parsing json data to object."+e);
            fileList.clear();
        }
        return fileList;
    }
}
