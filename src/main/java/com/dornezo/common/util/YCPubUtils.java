/*
 * General static helpers: emptiness checks, file copying, reading, writing and deleting,
 * progress-dialog builders, an MD5 hex digest, JSON-to-Intent conversion and loading a script file
 * into a WebView. The methods build on one another: readTextFile and getBytesFromFile wrap
 * getByteArrayOutputStreamFromFile, loadJs wraps readTextFile, copyFile wraps copyToFile, and
 * deleteSubFile and deleteFile(String) use deleteFile(File). Most I/O failures come back as false
 * or null, some with a log entry, instead of an exception. No state is kept between calls.
 */
package com.dornezo.common.util;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Dictionary;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class YCPubUtils {
    
    public static final String TAG = "YCPubUtils";

    /**
     * checking null, blank for various type of object
     * @param var
     * @return
     */
    public static boolean isEmpty(Object var) {
        // Rules: null is empty; a String is empty when isBlank holds; an Object[] is empty when it
        // has length 0 or only nulls, so {null, null} is empty but {null, "x"} is not; an empty
        // Collection, Dictionary or Map is empty. Anything else counts as non-empty.
        if (var == null) 
            return true;
        
        if(var instanceof String)
            return isBlank((String)var);
        
        if ((var instanceof Object[]) && (((Object[])var).length <= 0))
            return true;
        
        // Only arrays with at least one element reach this; the first non-null element ends the
        // check.
        if (var instanceof Object[]) {
            for (int i = 0; i < ((Object[]) var).length; i++) {
                if (((Object[])var)[i] != null) 
                    return false;
            }
            return true;
        } 
        
        if ((var instanceof Collection) && (((Collection)var).size() <= 0))
            return true;
        
        if ((var instanceof Dictionary) && (((Dictionary)var).size() <= 0))
            return true;
        
        if ((var instanceof Map) && (((Map)var).size() <= 0))
            return true;
        
        // Primitive arrays such as new int[0] are not Object[], so they count as non-empty here.
        return false;
    }
    
    /**
     * Uses Character.isWhitespace, so " \t\n" is blank, but a non-breaking space (U+00A0) is not
     * treated as whitespace.
     */
    public static boolean isBlank(String value) {
        if( value == null || value.length() == 0 )
            return true;
        
        boolean isAllBlank = true;
        final int size = value.length();
        for (int i = 0; i < size; i++) {
            if( Character.isWhitespace(value.charAt(i)) == false ) {
                isAllBlank = false;
                break;
            }
        }
        return isAllBlank;
    }
    
    /**
     * Only null or zero length count here, so "  " is empty for isBlank but not for this method.
     */
    public static boolean isStringEmpty(String v) {
    	return v == null || v.length() == 0;
    }   
    
    /**
     * A missing input file throws FileNotFoundException, an IOException, and so gives false. The
     * input stream is closed in finally whether or not the copy worked.
     */
    public static boolean copyFile(final File inputFile, final File outputFile) {
        boolean copySuccessful = false;

        try {
            final InputStream applicationResource = new FileInputStream(inputFile);

            try {
                final boolean createdResourceFile = copyToFile(applicationResource, outputFile);

                copySuccessful = createdResourceFile;
            } finally {
                applicationResource.close();
            }
        } catch (final IOException e) {
            copySuccessful = false;
        }
        return copySuccessful;
    }
    
    /**
     * Copies an input stream to a file.
     *
     * @param inputStream The input stream to read.
     * @param outputFile The output file to write to.
     */
    public static boolean copyToFile(final InputStream inputStream, final File outputFile) {
        // The caller's input stream is read to its end but not closed here; copyFile closes its
        // own.
        boolean copySuccessful = false;
        
        try {
            if(outputFile.exists())
                outputFile.delete();
            
            final FileOutputStream fos = new FileOutputStream(outputFile);

            try {
                final byte[] readBuffer = new byte[4096];
    
                int readBytes = 0;
    
                // Loops until read returns -1; a read of 0 bytes writes nothing and continues.
                while ((readBytes = inputStream.read(readBuffer)) >= 0) {
                    fos.write(readBuffer, 0, readBytes);
                }
                
                copySuccessful = true;
            } finally {
                // Flushes, then syncs to push the bytes to storage before closing. A failed sync
                // is ignored, so the copy can still report true.
                fos.flush();

                try { 
                    fos.getFD().sync(); 
                } catch (final IOException e) { 
                    // do nothing
                }

                fos.close();
            }
        } catch (final IOException e) {
            copySuccessful = false;
        }
        return copySuccessful;
    }
    
    /**
     * get js file and load into webview
     * @param webView
     * @param fileName
     */
    public static void loadJs(WebView webView,String fileName){
        // The "javascript:" prefix makes loadUrl run the file's text as script. If the file can't
        // be read, readTextFile gives null, which string joining turns into the text "null".
        String str = "javascript:";
        File file = new File(fileName);
        str += readTextFile(file);
        webView.loadUrl(str);
    }
    
    public static String readTextFile(File file) {
        final ByteArrayOutputStream os = getByteArrayOutputStreamFromFile(file);
        if (os == null)
            return null;
        
        // toString decodes the bytes with the platform's default charset.
        return os.toString();
    }
    
    public static ByteArrayOutputStream getByteArrayOutputStreamFromFile(File file) {
        if(file == null)
            return null;
        
        ByteArrayOutputStream bos = null;
        try {
            // Reads the whole file into memory in 4096-byte chunks. An IOException is logged and
            // gives null.
            final FileInputStream in = new FileInputStream(file);
            bos = new ByteArrayOutputStream(4096);
            
            final byte[] buffer = new byte[4096];
            for (;;) {
                final int bytes_read = in.read(buffer);
                if (bytes_read == -1)
                    break;

                bos.write(buffer, 0, bytes_read);
            }
            in.close();
            bos.close();
        } catch (IOException e) {
            Logger.getInstance(TAG).error("helper:get bytes from file process error!" + e); 
            return null;
        }
        
        return bos;
    }
    
    /**
     * For get bytes from file
     * @param file
     * @return
     */
    public static byte[] getBytesFromFile(File file) {
        ByteArrayOutputStream bos =  getByteArrayOutputStreamFromFile(file);
        if (bos == null)
            return null;
        
        // Returns a copy of the bytes read, or null when the file is null or unreadable.
        return bos.toByteArray();
    } 
    
    /**
     * Returns the File object even when writing failed, so a non-null result does not prove the
     * bytes were saved. A null array throws inside the try and is only logged.
     */
    public static File getFileFromBytes(byte[] b, String outputFile) {
        BufferedOutputStream stream = null;
        File file = null;
        try {
            file = new File(outputFile);
            FileOutputStream fstream = new FileOutputStream(file);
            stream = new BufferedOutputStream(fstream);
            stream.write(b);
        } catch (Exception e) {
            Logger.getInstance(TAG).error("helper:get file from byte process error!" + e); 
        } finally {
            if (stream != null) {
                try {
                    // Closing the buffered stream flushes it and also closes the FileOutputStream
                    // under it.
                    stream.close();
                } catch (IOException e1) {
                    Logger.getInstance(TAG).error("helper:get file from byte process error!" + e1);
                }
            }
        }
        return file;
    }
    
    /**
     * Deletes everything inside a directory
     * @param file
     */
    public static void deleteSubFile(File file) {        
        // Removes everything inside the directory but keeps the directory itself. A missing path
        // or a plain file does nothing.
        if(file.exists() && file.isDirectory()){
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
        }
    }
    
    public static void deleteFile(String filename) {
        File file = new File(filename);        
        deleteFile(file);
    }  
    
    /**
     * Removes children depth first, then the directory. A path that does not exist returns at
     * once.
     */
    public static void deleteFile(File file) {        
        if(!file.exists())
            return;
        
        if(file.isFile()){
            file.delete();
        }else if(file.isDirectory()){
            File[] files = file.listFiles();
            for (int i = 0; i < files.length; i++) {
                deleteFile(files[i]);
            }
            file.delete();
        }
    }    
    
    public static ProgressDialog createProgressDialog(Context context, CharSequence title, CharSequence message){
        // This overload chain defaults to a determinate dialog that can't be cancelled and has no
        // cancel listener.
        return createProgressDialog(context, title, message, false);
   }
    
    public static ProgressDialog createProgressDialog(Context context, CharSequence title, CharSequence message, boolean isIndeterminate){
        return createProgressDialog(context, title, message, isIndeterminate, false, null);
   }
    
    public static ProgressDialog createProgressDialog(Context context, CharSequence title, CharSequence message,
            boolean isIndeterminate, boolean isCancelable, DialogInterface.OnCancelListener onCancelListener){
        // The dialog is only built; the caller must call show().
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setIndeterminate(isIndeterminate);
        progressDialog.setCancelable(isCancelable);
        progressDialog.setOnCancelListener(onCancelListener);
        
        return progressDialog;
   }
    
    /**
     * md5 function
     * @param s
     * @return
     */
    public static String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // The string is hashed as UTF-8, so the same text gives the same digest on every
            // platform.
            digest.update(s.getBytes("UTF-8"));

            byte messageDigest[] = digest.digest();
            StringBuilder sb = new StringBuilder(messageDigest.length * 2);
            for (byte b : messageDigest) {
                // b & 0xFF turns the signed byte into 0–255, and values under 16 get a leading
                // zero, so 0x0A gives "0a", not "a". The 16-byte digest therefore always becomes
                // 32 lowercase hex characters.
                int unsigned = b & 0xFF;
                if (unsigned < 16) {
                    sb.append('0');
                }
                sb.append(Integer.toHexString(unsigned));
            }                
            
            return sb.toString();
            
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are rethrown as RuntimeException, so callers need no try
            // block.
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
    }
    
    /**
     * transform JSON data into intent extras
     * @param jsonString
     * @return intent
     */
    public static Intent createIntentFromJSONData(String jsonString) throws JSONException {        
        // Each top-level key becomes an extra of the matching boxed type, and a JSON null becomes
        // a null String extra. Invalid JSON throws JSONException.
        final Intent extrasToSet = new Intent();
        Iterator<String> iterator;        
        JSONObject jsonExtras = new JSONObject(jsonString);
        
        for (iterator = jsonExtras.keys(); iterator.hasNext();) {
            String key = iterator.next();
            Object o = jsonExtras.get(key);

            if(jsonExtras.isNull(key) == true){
                extrasToSet.putExtra(key, (String)null);
            }else{
                // Exact class checks: nested JSONObject or JSONArray values, and any other type,
                // match none of them and are only logged, not added.
                if(o.getClass() == Boolean.class){
                    extrasToSet.putExtra(key, (Boolean)o);
                }else if(o.getClass() == Byte.class){
                    extrasToSet.putExtra(key, (Byte)o);
                }else if(o.getClass() == Character.class){
                    extrasToSet.putExtra(key, (Character)o);
                }else if(o.getClass() == Double.class){
                    extrasToSet.putExtra(key, (Double)o);
                }else if(o.getClass() == Float.class){
                    extrasToSet.putExtra(key, (Float)o);
                }else if(o.getClass() == Integer.class){
                    extrasToSet.putExtra(key, (Integer)o);
                }else if(o.getClass() == Long.class){
                    extrasToSet.putExtra(key, (Long)o);
                }else if(o.getClass() == Short.class){
                    extrasToSet.putExtra(key, (Short)o);
                }else if(o.getClass() == String.class){
                    extrasToSet.putExtra(key, (String)o);
                }else
                    Logger.getInstance(TAG).debug("NAtivePage.createIntentFromJSONData: " + o.getClass().toString() + " is not supported type.");
            }
        }
        return extrasToSet;    
    }

    /**
     * delete a file or a directory recursively
     * @param path
     * @return
     */
    public static boolean deleteDirectory(File path) {
    	// Deletes children depth first. The result is only that of deleting path itself, so it is
    	// false when any child was left behind.
    	if(path.isDirectory()){
    		File[] files = path.listFiles();
    		for(File file : files){
    			deleteDirectory(file);
    		}
    	}
    	
    	return path.delete();
    }
}
