/*
 * Exposes image upload and object download to React Native JavaScript under the module name
 * AliyunOSS. Either initWithSigner or initWithKey must run first to build the shared OSSClient
 * held in the oss field, which uploadOss and downloadObjectAsync both use. The other upload path,
 * through confirmUploadNoOSS, posts a multipart form with OkHttp and needs no client. Both upload
 * entry points first pass the image through Luban when CompressUtil.isNeedCompress(2048, path)
 * returns true, then upload the resulting path. Progress reaches JavaScript as uploadProgress or
 * downloadProgress events with sizes as strings; upload outcomes, failures included, resolve the
 * promise with a result map, while download failures reject.
 */
package com.ralrorix.aliyunoss;

import android.os.Environment;
import android.webkit.MimeTypeMap;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.ralrorix.common.d.CompressUtil;
import com.ralrorix.common.d.FileSizeUtil;
import com.ralrorix.common.d.MD5Util;
import com.ralrorix.common.d.k.ProgressHelper;
import com.ralrorix.common.d.k.ProgressListener;

import com.alibaba.sdk.android.oss.ClientConfiguration;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.OSS;
import com.alibaba.sdk.android.oss.OSSClient;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.common.auth.OSSCustomSignerCredentialProvider;
import com.alibaba.sdk.android.oss.common.auth.OSSStsTokenCredentialProvider;
import com.alibaba.sdk.android.oss.common.utils.OSSUtils;
import com.alibaba.sdk.android.oss.model.GetObjectRequest;
import com.alibaba.sdk.android.oss.model.GetObjectResult;
import com.alibaba.sdk.android.oss.model.ObjectMetadata;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class AliYunOssModule extends ReactContextBaseJavaModule {
    public final static String TAG = "AliYunOssModule";

    public AliYunOssModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        // JavaScript reaches this module by this name, not by the class name.
        return "AliyunOSS";
    }


    @ReactMethod
    public void enableOSSLog() {
    }

    @ReactMethod
    public void initWithSigner(String accessKeyId, String accessKeySecret, String uploadUrl) {
        // The string to sign for each request is signed here with OSSUtils.sign, using the key id
        // and secret captured from this call.
        OSSCustomSignerCredentialProvider credentialProvider = new OSSCustomSignerCredentialProvider() {
            @Override
            public String signContent(String content) {
                return OSSUtils.sign(accessKeyId, accessKeySecret, content);
            }
        };

        // Matches the configuration built in initWithKey, so the two init paths differ only in how
        // credentials are supplied.
        ClientConfiguration conf = new ClientConfiguration();
        conf.setConnectionTimeout(15 * 1000); // 连接超时
        conf.setSocketTimeout(15 * 1000); // socket超时
        conf.setMaxConcurrentRequest(5); // 最大并发请求数
        conf.setMaxErrorRetry(2); // 失败后最大重试次数
        // Replaces any earlier client. Uploads and downloads started afterwards use this one, and
        // uploadUrl acts as the OSS endpoint here; the uploadUrl given to uploadObjectAsync only
        // builds the returned address.
        oss = new OSSClient(this.getReactApplicationContext().getApplicationContext(), uploadUrl, credentialProvider, conf);


    }

    @ReactMethod
    public void testPrint(String name, ReadableMap map) {
        map.toString();
    }

    @ReactMethod
    public void uploadImageByNoOSS(String uploadUrl, String sourceFileInput, String OSSAccessKeyId, String uploadPolicy,
                                   String uploadSignature, String uploadKey, final Promise promise) {
        if (CompressUtil.isNeedCompress(2048, sourceFileInput)) {
            Luban.with(getCurrentActivity()).load(sourceFileInput).setCompressListener(new OnCompressListener() {
                @Override
                public void onSuccess(File compressedFile) {
                    String logcontent = "uploadImageByNoOSS compress onSuccess >>" + compressedFile.getAbsolutePath()
                            + ",file size>>" + FileSizeUtil.format(compressedFile.length());
                    // confirmUploadNoOSS settles the promise, so this branch does not resolve it
                    // itself.
                    confirmUploadNoOSS(uploadUrl, compressedFile.getAbsolutePath(),
                            OSSAccessKeyId, uploadPolicy, uploadSignature, uploadKey,
                            promise);
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onError(Throwable e) {
                    // A compression error ends the call here: no upload is attempted, and the
                    // original path is reported.
                    compressFailed(sourceFileInput, e, promise);
                }
            }).launch();

        } else {
            confirmUploadNoOSS(uploadUrl, sourceFileInput,
                    OSSAccessKeyId, uploadPolicy, uploadSignature, uploadKey,
                    promise);
        }

    }

    /** As a failed upload does, a failed compression resolves with success=false. */
    private static void compressFailed(String sourceFile, Throwable e, Promise promise) {
        // String.valueOf turns a null throwable into the text "null" instead of failing.
        WritableMap resultMap = Arguments.createMap();
        resultMap.putBoolean("success", false);
        resultMap.putString("sourceFile", sourceFile);
        resultMap.putString("exceptionString", String.valueOf(e));
        promise.resolve(resultMap);
    }

    private void confirmUploadNoOSS(String uploadUrl, String sourceFileInput, String OSSAccessKeyId, String uploadPolicy, String uploadSignature,
                                    String uploadKey, final Promise promise) {
        // Kept unchanged for the result map and progress events, so JavaScript can match them
        // against the exact path it passed in, prefix included.
        final String sourceFile = sourceFileInput;

        String fileName = null;
        // java.io.File needs a plain path, so the URI scheme is removed before the extension and
        // the File are derived.
        sourceFileInput = sourceFileInput.replace("file://", "");
        int dotPos = sourceFileInput.lastIndexOf(".");

        // A dot at index 0, or no dot at all, falls to the else branch. That branch hashes the
        // original unstripped input and yields a name with no extension and no timestamp.
        if (dotPos > 0) {
            String sourceFilePrefix = sourceFileInput.substring(0, dotPos);
            sourceFilePrefix = MD5Util.md5(sourceFilePrefix.getBytes());
            String sourceFileSuffix = sourceFileInput.substring(dotPos + 1, sourceFileInput.length());
            // For "/p/a.png" this gives MD5Util.md5("/p/a") + millis + ".png"; the suffix here excludes
            // the dot, so it is added back explicitly.
            fileName = sourceFilePrefix + System.currentTimeMillis() + "." + sourceFileSuffix;
        } else {
            fileName = MD5Util.md5(sourceFile.getBytes());
        }

        // The reported address comes from the caller's uploadKey, so the generated fileName never
        // appears in it.
        final String successFile = uploadUrl + "/" + uploadKey;
        OkHttpClient client = OkHttpClientProvider.getOkHttpClient();

        okhttp3.MultipartBody.Builder multipartBodyBuilder = new MultipartBody.Builder();
        multipartBodyBuilder.setType(MultipartBody.FORM);

        // Parts are written in the order they are added, so the key id, policy, signature and key
        // all precede the file part.
        multipartBodyBuilder.addFormDataPart("OSSAccessKeyId", OSSAccessKeyId);
        multipartBodyBuilder.addFormDataPart("policy", uploadPolicy);
        multipartBodyBuilder.addFormDataPart("signature", uploadSignature);
        multipartBodyBuilder.addFormDataPart("key", uploadKey);

        multipartBodyBuilder.addFormDataPart("name", fileName);

        // Only a name ending in png switches the type; "a.PNG" or a name without an extension is
        // sent as image/jpeg.
        String mimeType = "image/jpeg";
        if (fileName.endsWith("png")) {
            mimeType = "image/png";
        }

        File file = new File(sourceFileInput);

        multipartBodyBuilder.addFormDataPart("file", fileName, RequestBody.create(MediaType.parse(mimeType), file));

        MultipartBody multipartBody = multipartBodyBuilder.build();

        Request request = new Request.Builder()
                .url(uploadUrl)//地址
                .post(ProgressHelper.withProgress(multipartBody, new ProgressListener() {
                    @Override
                    public void onProgress(long writtenBytes, long totalBytes, boolean done) {
                        String currentSize = Long.toString(writtenBytes);
                        String totalSize = Long.toString(totalBytes);
                        WritableMap params = Arguments.createMap();
                        params.putString("currentSize", currentSize);
                        params.putString("totalSize", totalSize);
                        params.putString("sourceFile", sourceFile);

                        getReactApplicationContext()
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("uploadProgress", params);

                    }
                }))
                .build();
        // enqueue returns at once, and the promise settles later on an OkHttp worker thread in one
        // of the two callbacks below.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                WritableMap resultMap = Arguments.createMap();
                resultMap.putBoolean("success", false);
                resultMap.putString("sourceFile", sourceFile);
                resultMap.putString("successFile", successFile);
                // Failures with no HTTP answer land here with the IOException message. HTTP error
                // statuses reach onResponse instead.
                resultMap.putString("exceptionString", e.getMessage());

                promise.resolve(resultMap);
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                WritableMap resultMap = Arguments.createMap();
                // A refused upload (any non-2xx answer) reports success=false.
                resultMap.putBoolean("success", response.isSuccessful());
                // Closing the response releases its connection. The body is never read, so only
                // the status is used.
                response.close();
                resultMap.putString("sourceFile", sourceFile);
                resultMap.putString("successFile", successFile);

                promise.resolve(resultMap);
            }
        });

    }

    @ReactMethod
    public void initWithKey(String accessKey, String secretKey, String securityToken, String uploadUrl) {
        // The key pair and security token are handed to the provider once; calling this again
        // builds a whole new client rather than updating the token.
        OSSStsTokenCredentialProvider credentialProvider = new OSSStsTokenCredentialProvider(accessKey, secretKey, securityToken);
        ClientConfiguration config = new ClientConfiguration();
        config.setConnectionTimeout(15000);
        config.setSocketTimeout(15000);
        config.setMaxConcurrentRequest(5);
        config.setMaxErrorRetry(2);
        this.oss = new OSSClient(getReactApplicationContext().getApplicationContext(), uploadUrl, credentialProvider, config);
    }

    private String getMimeType(String sourceFile) {
        // The extension is taken from the path text: "/a/b.png" gives "png" and then image/png,
        // while an unknown or missing extension yields null.
        String suffix = MimeTypeMap.getFileExtensionFromUrl(sourceFile);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
    }


    /**
     * Stays null until initWithSigner or initWithKey runs, and uploadOss and downloadObjectAsync
     * use it directly, so one of those must be called first.
     */
    private OSS oss;

    private void uploadOss(String sourceFileInput, String uploadPath, final String bucketName, String uploadUrl, final Promise promise) {
        String sourceFileSuffix = "";
        // lastIndexOf finds the final dot, so "x.tar.gz" keeps only ".gz".
        int dotPos = sourceFileInput.lastIndexOf(".");
        if (dotPos > 0) {
            // Here the suffix keeps its dot; "/a/b.png" with uploadPath "img/" gives "img/" +
            // MD5Util.md5(path) + millis + ".png".
            sourceFileSuffix = sourceFileInput.substring(dotPos);
        }

        final String sourceFile = sourceFileInput;
        // Appending the current millis to the path hash gives repeated uploads of the same file
        // different object keys.
        String fileMD5 = MD5Util.md5(sourceFileInput.getBytes());
        fileMD5 = fileMD5 + System.currentTimeMillis();

        final String signFilename = uploadPath + fileMD5 + sourceFileSuffix;

        // 构造上传请求
        PutObjectRequest put = new PutObjectRequest(bucketName, signFilename, sourceFile);
        // Falls back to application/octet-stream when Android knows no type for the extension.
        String contentType = getMimeType(sourceFile);
        if (contentType == null)
            contentType = "application/octet-stream";
        final ObjectMetadata metadata = new ObjectMetadata();
        metadata.setContentType(contentType);
        put.setMetadata(metadata);
        // 设置返回的路径为外网可以直接访问的路径
        final String successFile = uploadUrl + signFilename;
        // 设置上传过程回调
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                // Same event name and payload as the form upload, so JavaScript can handle both
                // upload paths with one listener.
                final String logcontent = "currentSize: " + currentSize + " totalSize: " + totalSize + ",finalSourceFile: " + sourceFile;

                String shortCurrentSize = Long.toString(currentSize);
                String shortTotalSize = Long.toString(totalSize);
                WritableMap params = Arguments.createMap();
                params.putString("currentSize", shortCurrentSize);
                params.putString("totalSize", shortTotalSize);
                params.putString("sourceFile", sourceFile);

                getReactApplicationContext()
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit("uploadProgress", params);


            }
        });

        // asyncPutObject returns immediately, and the promise is settled from one of the two
        // callbacks below.
        oss.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                WritableMap resultMap = Arguments.createMap();
                resultMap.putString("sourceFile", sourceFile);
                resultMap.putString("successFile", successFile);
                // statusCode is present only on success; failure maps carry exception names
                // instead.
                resultMap.putInt("statusCode", result.getStatusCode());
                resultMap.putBoolean("success", true);

                promise.resolve(resultMap);
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientException, ServiceException serviceException) {
                final WritableMap resultMap = Arguments.createMap();
                resultMap.putBoolean("success", false);
                resultMap.putString("sourceFile", sourceFile);
                resultMap.putString("successFile", successFile);

                final StringBuilder sb = new StringBuilder("uploadOss onFailure <<< ");
                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                    sb.append("ClientException ");
                    resultMap.putString("exception", "ClientException");
                }
                // When both exceptions are present this branch runs second, so exception ends up
                // as ServiceException; exceptionString is set only for service errors.
                if (serviceException != null) {
                    // 服务异常

                    sb.append("ServiceException ").append("\n")
                            .append(">ErrorCode: ").append(serviceException.getErrorCode()).append("\n")
                            .append(">RequestId: ").append(serviceException.getRequestId()).append("\n")
                            .append(">HostId: ").append(serviceException.getHostId()).append("\n")
                            .append(">RawMessage: ").append(serviceException.getRawMessage());
                    resultMap.putString("exception", "ServiceException");
                    resultMap.putString("exceptionString", serviceException.toString());
                }

                // Failures resolve rather than reject, so JavaScript checks success instead of
                // catching.
                promise.resolve(resultMap);
            }
        });
    }

    @ReactMethod
    public void uploadObjectAsync(String uploadUrl, String bucketName, String sourceFileInput, String uploadPath,
                                  String sign, Promise promise) throws NoSuchAlgorithmException {

        if (sourceFileInput != null) {
            sourceFileInput = sourceFileInput.replace("file://", "");
        }

        if (uploadUrl != null && !uploadUrl.endsWith("/")) {
            uploadUrl = uploadUrl + "/";
        }

        if (uploadPath != null && !uploadPath.endsWith("/")) {
            uploadPath = uploadPath + "/";
        }

        // Same compression gate as in uploadImageByNoOSS. After compression, the compressed file's
        // absolute path, not the input, is reported back as sourceFile.
        if (CompressUtil.isNeedCompress(2048, sourceFileInput)) {
            // The parameters were reassigned above, so the anonymous listener can only capture
            // copies held in effectively final locals.
            final String finalSourceFileInput = sourceFileInput;
            final String finalUploadUrl = uploadUrl;
            final String finalUploadPath = uploadPath;
            String logcontent = "isNeedCompress  file>>" + finalSourceFileInput;
            Luban.with(getCurrentActivity()).load(finalSourceFileInput).setCompressListener(new OnCompressListener() {
                @Override
                public void onSuccess(File compressedFile) {
                    String logcontent = "compress onSuccess >>" + compressedFile.getAbsolutePath()
                            + ",file size>>" + FileSizeUtil.format(compressedFile.length());
                    uploadOss(compressedFile.getAbsolutePath(), finalUploadPath, bucketName, finalUploadUrl, promise);
                }

                @Override
                public void onStart() {
                }

                @Override
                public void onError(Throwable e) {
                    compressFailed(finalSourceFileInput, e, promise);
                }
            }).launch();

        } else {
            final String finalSourceFileInput = sourceFileInput;
            final String finalUploadUrl = uploadUrl;
            final String finalUploadPath = uploadPath;
            uploadOss(finalSourceFileInput, finalUploadPath, bucketName, finalUploadUrl, promise);
        }

    }

    @ReactMethod
    public void downloadObjectAsync(String bucketName, String remoteFile, String downloadPath, final Promise promise) {

        // Only the bucket and key define the fetch; the location of the saved file is chosen
        // inside onSuccess.
        GetObjectRequest get = new GetObjectRequest(bucketName, remoteFile);
        oss.asyncGetObject(get, new OSSCompletedCallback<GetObjectRequest, GetObjectResult>() {
            @Override
            public void onSuccess(GetObjectRequest request, GetObjectResult result) {
                InputStream in = null;
                FileOutputStream out = null;

                String TAG = "ImgCache";
                // The file goes under ImgCache in external storage with a millis-based .jpg name
                // whatever the object's type, and this path is what the promise resolves with.
                String downloadPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + TAG + "/" + System.currentTimeMillis() +".jpg";
                final String key = downloadPath;

                String contentLength = "" + result.getContentLength();
                in = result.getObjectContent();
                // The value is sent as totalSize in every progress event.
                long len = result.getContentLength();
                byte[] b = new byte[2 * 1024];
                File file = new File(downloadPath);
                // mkdirs creates the ImgCache directory on first use. If the file cannot be
                // created, the call rejects and returns before any read.
                if (!file.exists()){
                    file.getParentFile().mkdirs();
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                        promise.reject("DownloadFaile", e);
                        return;
                    }
                }
                // With append mode and a count that starts from the current length, currentSize
                // tracks the bytes on disk; for a freshly created file it starts at 0.
                long currentSize = file.length();
                try {
                    out = new FileOutputStream(file,true);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    promise.reject("DownloadFaile", e);
                    return;
                }
                if (len == -1){
                    promise.reject("DownloadFaile", "message:lengtherror");
                }
                try {
                    int readLength = 0;
                    // Reads at most 2 KiB at a time, and each written chunk raises currentSize and
                    // emits downloadProgress. If every read fills the buffer, a 5000-byte object
                    // gives events at 2048, 4096 and 5000.
                    while ((readLength = in.read(b)) != -1){
                        try {
                            out.write(b, 0, readLength);
                            currentSize += readLength;
                            String shortCurrentSize = Long.toString(currentSize);
                            String shortTotalSize = Long.toString(len);
                            WritableMap params = Arguments.createMap();
                            params.putString("currentSize", shortCurrentSize);
                            params.putString("totalSize", shortTotalSize);

                            getReactApplicationContext()
                                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                    .emit("downloadProgress", params);
                        } catch (IOException e) {
                            e.printStackTrace();
                            promise.reject("DownloadFaile", e);
                        }
                    }
                    out.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    promise.reject("DownloadFaile", e);
                }finally{
                    if(out != null){
                        try {
                            out.close();
                        } catch (IOException e) {
                            promise.reject("DownloadFaile", e);
                        }
                    }
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            promise.reject("DownloadFaile", e);
                        }
                    }
                    promise.resolve(key);
                }
            }

            @Override
            public void onFailure(GetObjectRequest request, ClientException clientException, ServiceException serviceException) {
                // 请求异常
                if (clientException != null) {
                    // 本地异常如网络异常等
                    clientException.printStackTrace();
                }
                if (serviceException != null) {
                    // 服务异常
                    serviceException.getErrorCode();
                    serviceException.getRequestId();
                    serviceException.getHostId();
                    serviceException.getRawMessage();
                }
                // Client and service failures reject with the same code and message, so JavaScript
                // cannot tell them apart from the rejection alone.
                promise.reject("DownloadFaile", "message:networkerror");
            }
        });

    }
}
