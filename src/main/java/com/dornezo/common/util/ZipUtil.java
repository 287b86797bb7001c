/*
 * Moves files into and out of zip archives. zipFolder writes the app's "www" asset tree into a zip
 * file through the recursive zipFiles. upZipFile walks the archive's entries, builds each output
 * path with getRealFileName, and passes every resolved path to checkEntryTarget, which throws
 * ZipException for any path outside the target folder. Entry name parts are re-read from
 * ISO-8859-1 bytes as GB2312.
 */
package com.dornezo.common.util;

import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	//压缩assets文件 路径
	public static void zipFolder(AssetManager assets, String zipFile) throws Exception {  
		  
        // 创建Zip包  
        FileOutputStream outputStream = new FileOutputStream(zipFile);  
        // The root folder is "www", so entries are named like "www/index.html"; no entry is
        // written for "www" itself because it has children.
        ZipOutputStream zipOutputStream = new ZipOutputStream(outputStream);  
          
        // 打开要输出的文件  
        zipFiles(assets, "www", zipOutputStream);  
      
        // 完成，并关闭  
        zipOutputStream.finish();  
        // finish() writes the zip's central directory, and close() also closes the file stream.
        zipOutputStream.close();  
    }  
      
    /**
     * assets.list returns nothing both for a file and for an empty folder. A path that opens is
     * written as a file entry with its content; one that doesn't is written as a folder entry
     * ending in the separator, for example "www/css/".
     */
    private static void zipFiles(AssetManager assets, String folderPath, ZipOutputStream zipOutputStream) throws Exception {  
        // 如果 ZipOutputStream 是null 即返回  
        if(zipOutputStream == null)  
            return ;  
          
        // 循环拿取目录  
        String fileList[] = assets.list(folderPath);	  
        if(fileList.length <= 0){ // 文件夹, or a file: a file lists nothing too, but opens
            InputStream in = null;
            try {
                in = assets.open(folderPath);
            } catch (IOException e) {
            }
            ZipEntry zipEntry = new ZipEntry(in == null ? folderPath + File.separator : folderPath);  
            zipOutputStream.putNextEntry(zipEntry);  
            if (in != null) {
                byte[] buf = new byte[1024];
                for (int len; (len = in.read(buf)) != -1; ) {
                    zipOutputStream.write(buf, 0, len);
                }
                in.close();
            }
            zipOutputStream.closeEntry();  
        }  
          
        // Child paths are joined with File.separator, and the recursion goes depth first.
        for(int i = 0; i < fileList.length; i ++) {  
        	//文件
              zipFiles(assets, folderPath + File.separator + fileList[i], zipOutputStream);  
        }  
          
    }
    
    
    //解压路径下zip文件到一个路径
    public static int upZipFile(File zipFile,String folderPath)throws ZipException,IOException {
    	// Returns 0 whenever it finishes; every failure is thrown as ZipException or IOException.
    	ZipFile zfile=new ZipFile(zipFile);
    	
    	Enumeration zList = zfile.entries();          
        ZipEntry ze = null;    
        byte[] buf = new byte[1024];     
        while (zList.hasMoreElements()) {    
            ze = (ZipEntry) zList.nextElement();       
            if (ze.isDirectory()) {                       
                // The trailing "/" of a folder entry is cut off and the name is joined directly to
                // folderPath, so folderPath should end with a separator: "/data/out/" plus "img/"
                // gives "/data/out/img". mkdir creates only that last level.
                String dirstr = folderPath + ze.getName().substring(0,ze.getName().length()-1);    
                dirstr = new String(dirstr.getBytes("8859_1"), "GB2312");    
                File f = checkEntryTarget(folderPath, new File(dirstr));       
                f.mkdir();               
                continue;    
            }       
            // Creates the target root before the first file entry is written.
            File folder = new File(folderPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            checkEntryTarget(folderPath, new File(folderPath + ze.getName()));
            // getRealFileName also creates the parent folders. The resolved file is checked
            // against the root before any bytes are written.
            File outFile = checkEntryTarget(folderPath, getRealFileName(folderPath, ze.getName()));
            OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));    
            InputStream is = new BufferedInputStream(zfile.getInputStream(ze));    
            int readLen = 0;    
            while ((readLen = is.read(buf, 0, 1024)) != -1) {    
                os.write(buf, 0, readLen);    
            }    
            is.close();    
            os.close();                
        }           
        zfile.close();     
        return 0;  
    }  
    
    private static File checkEntryTarget(String folderPath, File target) throws IOException {
        // The root is the canonical parent of folderPath plus "_": "/data/out/" gives "/data/out",
        // but "/data/out" with no slash gives "/data", the parent folder.
        String basePath = new File(folderPath + "_").getCanonicalFile().getParentFile().getPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        String targetPath = target.getCanonicalPath();
        // Canonical paths resolve ".." and symbolic links, so "/data/out/../x" becomes "/data/x"
        // and is rejected when the root is "/data/out". "/data/outer" also fails, because the
        // prefix includes the separator.
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new ZipException("Entry is outside of the target dir: " + target.getPath());
        }
        return target;
    }
    
    /**
     * Splits on "/", re-reads each folder part as GB2312 and creates the folders on the way. For
     * baseDir "/d/" and "a/b/c.txt" it creates "/d/a/" and "/d/a/b/" and returns "/d/a/b/c.txt".
     * The last part is not re-read.
     */
    public static File getRealFileName(String baseDir, String absFileName)throws UnsupportedEncodingException{    
        String[] dirs=absFileName.split("/");    
        File ret = new File(baseDir);    
        String substr = null;    
        if(dirs.length>1){    
            for (int i = 0; i < dirs.length-1;i++) {    
                substr = dirs[i];    
                substr = new String(substr.getBytes("8859_1"), "GB2312");    
                baseDir = baseDir+substr+"/";
                if(i==dirs.length-1)
                    return ret;                
                ret   =   new   File(baseDir);   
                ret.mkdirs();              
            }                 
        }    
        ret = new File(baseDir + dirs[dirs.length-1]);    
        return ret;    
    }  
}
