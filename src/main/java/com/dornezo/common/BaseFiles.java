/*
 * Wraps an ordered list of file entries and builds it from JSON in two formats. parseUFTFileJson
 * reads one main file plus an optional "list" of attachments, which inherit its path, subject and
 * encrypted flag unless they set their own. parseUFTReportJson reads the "reportFiles" array into
 * report entries and accepts them only if every entry passes validation. Both parsers return an
 * empty collection, not null, when input is rejected or fails. The other methods are index and
 * name lookups over the same list.
 */
package com.dornezo.common;

import com.calvaro.hzyc.appstore.emember.BaseFile;
import com.dornezo.common.util.Logger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseFiles implements Serializable{

	private static final long serialVersionUID = 8446140105718292815L;
	
	public static final String TAG = "BaseFiles";
	
	/**
	 * Keeps items in insertion order, so positions from getPositionWithFileName match get and
	 * getFileWithPosition.
	 */
	private List<BaseFile> files;
	
	public BaseFiles() {
		files = new ArrayList<BaseFile>();
	}

	public void add(BaseFile file) {
		files.add(file);
	}
	
	public BaseFile get(int index) {
		return files.get(index);
	}
	
	/**
	 * Returns names in list order; an empty list gives a zero-length array.
	 */
	public String[] getFileNames() {
		List<String> lst = new ArrayList<String>();
		for (BaseFile file : files) {
			lst.add(file.getFileName());
		}
		return lst.toArray(new String[lst.size()]);
	}
	
	public List<String> getFileNamesWithoutExtension() {
		List<String> items = new ArrayList<String>();
		for (BaseFile file : files) {
			items.add(file.getFileNameWithoutExtension());
		}
		return items;
	}
	
	/**
	 * 查找指定文件名在列表中的位置。
	 * @param fileName
	 * @return 文件位置，找不到时返回-1。
	 */
	public int getPositionWithFileName(String fileName) {
		
		// 检查数据合法性。
		if (fileName == null || fileName.isEmpty()) {
			return -1;
		}
		
		// Linear scan with a running index; the first exact, case-sensitive match wins, so with
		// duplicate names the earlier position is returned.
		int position = 0;
		for (BaseFile file : files) {
			if (file.getFileName().equals(fileName)) {
				return position;
			}
			position++;
		}
		
		return -1;
	}
	
	/**
	 * 获取指定位置的文件。
	 * @param position
	 * @return
	 */
	public BaseFile getFileWithPosition(int position) {
		
		// 检查postion合法性。
		if (position < 0 || position >= files.size()) {
			return null;
		}
		
		return files.get(position);
	}
	
	public BaseFile getFirstFile() {
		return files.isEmpty() ? null : files.get(0);
	}
	
	public BaseFile getLastFile() {
		return files.isEmpty() ? null : files.get(files.size() - 1);
	}
	
	public int size() {
		return files.size();
	}
	
	public boolean isEmpty() {
		return files.isEmpty();
	}
	
	public void clear() {
		files.clear();
	}
	
	/***
	 * 解析json数据，封装为UFTFiles 对象。
	 * @param UFTFileJson
	 * 	包含file path信息的json数据。
	 * @return
	 * 返回解析json之后的结果，如果其中包含任何解析错误，则返回空集合。
	 */
	public static BaseFiles parseUFTFileJson(String UFTFileJson) {
		
		// Starts empty so a rejected or failed parse returns an empty collection, never null.
		BaseFiles files = new BaseFiles();

		try {
			JSONObject obj = new JSONObject(UFTFileJson);
			
			// 解析主文件，如果主文件中有任何空值，则退出，不再进行后续操作。
			String fileName = obj.getString("filename");
			// 判断文件名是否合法。
			if (fileName.indexOf('.') > Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'))) {
				// Reached only when the first dot comes after the last slash or backslash:
				// "docs/a.pdf" passes (5 > 4), "readme" fails (-1 > -1 is false), and "v1.2/a.pdf"
				// fails because its first dot is at 2, before the slash at 4. On failure nothing
				// is added and nothing is logged.
				String path = obj.optString("path").replace("file://", "");
				String subject = obj.optString("subject");
				boolean encrypted = obj.optBoolean("encrypted", false);
				String shareType = obj.optString("shareType");
				
				// Only the main file gets a share type; attachments are built without one.
				UFTFile file = new UFTFile(fileName, path, subject, encrypted);
				file.setShareType(shareType);
				files.add(file);
				
				// 解析附件文件。
				if (obj.has("list")){
					JSONArray fileArray = obj.getJSONArray("list");
					for (int i = 0; i < fileArray.length(); i++){
						JSONObject subFileObj = fileArray.getJSONObject(i);
						
						// 解析子文件，未指定的属性沿用主文件的值。
						String subFileName = subFileObj.getString("filename");
							String subPath = subFileObj.has("path") ? subFileObj.optString("path").replace("file://", "") : path;
							String subSubject = subFileObj.optString("subject", subject);
							boolean subEncrypted = subFileObj.optBoolean("encrypted", encrypted);
							
							files.add(new UFTFile(subFileName, subPath, subSubject, subEncrypted));
					}
				}
			}
		} catch (Exception e) {
			Logger.getInstance(TAG).error("Parsing json data to object." + e);

			// Discards the main file and any attachments already added, so a bad attachment
			// empties the whole result.
			files.clear();
		}
		
		return files;
	}
	
	/***
	 * 解析下载得到的json数据，封装为UFTFile 对象。
	 * @param UFTResourceReleaseJson 
	 * json文本：
	 * {
	 *	    “subject”:”HSMS”,                                    //一定不会空
	 *	    “reportFiles”: [{
	 *	            “fileName”: “hsms.jar”,                     //一定不会空
	 *	            “releaseTime”: “20120711_095847”,           //保证一定不会空，否则业务逻辑不成立
	 *	            “fileSize”:17991877,                        //保证一定不为空且必须是数字，否则业务逻辑不成立
	 *	            “fileHash”: “411440”,                       //保证一定不为空，否则业务逻辑不成立
	 *	            “url”: “uft/a/v/hsms.jar”                   //保证一定不为空，否则业务逻辑不成立
	 *	        }] 
	 *	}
	 * @return
	 */
	public static BaseFiles parseUFTReportJson(JSONObject UFTResourceReleaseJson) {
		
		BaseFiles files = new BaseFiles();

		// A missing "reportFiles" key returns an empty collection without logging.
		if (UFTResourceReleaseJson.has("reportFiles")) {

			try {
				
				// 指定资源所属的子系统名称，项目或人员。
				String subject = UFTResourceReleaseJson.optString("subject");
				
				JSONArray fileArray = UFTResourceReleaseJson.getJSONArray("reportFiles");
				for (int i = 0; i < fileArray.length(); i++) {
					JSONObject subFileObj = fileArray.getJSONObject(i);
					
					// 文件名称，不可以为空。
					String fileName = subFileObj.optString("fileName","");
					// 发布时间，不可以为空。
					String releaseTime = subFileObj.optString("releaseTime","");
					// 文件大小，不可以为空且必须是不小于0的数字。
					Integer fileSize = subFileObj.optInt("fileSize",-1);
					// 文件哈希，为了进行文件完整性校验，不可以为空。
					String fileHash = subFileObj.optString("fileHash", "");
					// 文件下载地址，不可以为空。
					String url = subFileObj.optString("url","");
					
					// One invalid entry clears everything parsed so far and stops the loop, so the
					// result is all entries or none. For example, a missing or non-numeric
					// fileSize reads as -1, which fails the check.
					if (fileName.isEmpty() || releaseTime.isEmpty() || fileSize < 0 || fileHash.isEmpty() || url.isEmpty()) {
						files.clear();
						break;
					}
					
					// The shared subject from the top level is copied into every report.
					files.add(new UFTReport(fileName, subject, releaseTime, fileSize, fileHash, url));
				}

			} catch (JSONException e) {
				Logger.getInstance(TAG).error("Parsing json data to object." + e);

				files.clear();
			}
		}
		
		return files;
	}
}
