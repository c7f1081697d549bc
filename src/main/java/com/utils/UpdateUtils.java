/*
 * Drives an Android app's hot-update flow. It reads the local bundle version from a JSON file and
 * posts a version query to a server. It then compares app, bundle and server version strings to
 * choose between a full APK update, a bundle update or none, downloads the APK or bundle zip over
 * HTTP, and extracts the zip into a directory. All methods are static and share no state: download
 * feeds both downloaders, getRequestData and response build the query's POST body and parse its
 * reply, and Unzip reads the file that downloadBundleZip writes at the same path.
 */
package com.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 升级工具类
 */

public class UpdateUtils {

    /**
     * 获取热更新资源版本
     * @param savePath  设备本地资源存储路径
     */
    public static String getBundleVersion(String savePath){
        // A missing file yields "1.0.0", while an unreadable file or malformed JSON yields "0.0.0"
        // further down.
        String defaultVersion = "1.0.0";
        // 判断是否已经存在
        File versionFile = new File(savePath);
        if (!versionFile.exists()) {
            return defaultVersion;
        }
        try {
            FileInputStream fis_package = new FileInputStream(savePath);
            BufferedReader bf_package = new BufferedReader(new InputStreamReader(fis_package));
            String str;
            String json_str = "";
            // readLine strips line breaks, so the lines are joined directly; JSON does not depend
            // on that whitespace.
            while ((str = bf_package.readLine()) != null) {
                json_str += str;
            }
            bf_package.close();
            try {
                JSONObject jsonObject_returnMsg = new JSONObject(json_str);
                // Expects the shape {"android":{"version":...}}; a missing "android" object throws
                // and gives "0.0.0", while a missing "version" key makes optString return an empty
                // string.
                JSONObject jsonObject = jsonObject_returnMsg.getJSONObject("android");
                return jsonObject.optString("version");
            } catch (JSONException e) {
                e.printStackTrace();
                return "0.0.0";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "0.0.0";
    }

    /**
     * Posts {"code":"Q0100","request":{"APPID":appId}} as the form field requestData and returns
     * the reply's "response" object, or null on a non-200 status, an I/O failure or a reply whose
     * code is not "0000".
     */
    public static JSONObject queryServerVersion(String appId,String requestVersionURL){
        JSONObject resultJObject = null;

        JSONObject jObject = null;
        try{
            jObject = new JSONObject();
            JSONObject jObject_req = new JSONObject();
            jObject_req.put("APPID", appId);
            jObject.put("code", "Q0100");
            jObject.put("request", jObject_req);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            URL url = new URL(requestVersionURL);
            HttpURLConnection conn = (HttpURLConnection) url
                    .openConnection();
            // Both timeouts are 120 seconds, and the call blocks, so it cannot run on Android's
            // main thread.
            conn.setConnectTimeout(1000 * 120);
            conn.setReadTimeout(1000 * 120);
            conn.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded;charset=UTF-8");
            conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
            conn.setRequestProperty("Charset", "UTF-8");
            // 因为这个是post请求,设立需要设置为true
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);

            Map<String, String> params = new HashMap<>();
            params.put("requestData", String.valueOf(jObject));

            StringBuffer sb = getRequestData(params, "UTF-8");

            // After URL encoding the body is plain ASCII, so the default-charset byte count
            // matches the Content-Length sent.
            byte[] data = sb.toString().getBytes();
            // 设置这个进行write
            conn.setRequestProperty("Content-Length",
                    String.valueOf(data.length));
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(data);
            outputStream.close();
            if (conn.getResponseCode() == 200) {
                resultJObject = response(conn.getInputStream());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return resultJObject;
    }

    /**
     * Returns "updateApk" when the server's major or minor version is ahead of the app's, for
     * example app 2.2.9 against server 2.3.0. It returns "updateBundle" when major and minor match
     * and the server's third part beats the bundle's, for example server 2.3.5 against bundle
     * 2.3.4, and an empty string otherwise, including when the app is newer. Parts that are too
     * few or not numeric throw unchecked exceptions to the caller.
     */
    public static String updateMethod(String appVersion,String bundleVersion,String serverVersion){
        String[] appParts = appVersion.split("\\.");//存储APP本身版本号
        String[] bundleParts = bundleVersion.split("\\.");//存储上一次升级版本号
        String[] serverParts = serverVersion.split("\\.");//存储服务器提供版本号
        if (Integer.parseInt(appParts[0]) < Integer.parseInt(serverParts[0])) {
            Log.i("版本升级方式=====>", "大版本");
            return "updateApk";
        } else {
            if (Integer.parseInt(appParts[0]) == Integer.parseInt(serverParts[0])) {
                if (Integer.parseInt(appParts[1]) < Integer.parseInt(serverParts[1])) {
                    Log.i("版本升级方式=====>", "大版本");
                    return "updateApk";
                } else if (Integer.parseInt(appParts[1]) == Integer.parseInt(serverParts[1])) {
                    // The third part is compared against the bundle version, not the app version,
                    // because bundle updates move only that part.
                    if (Integer.parseInt(serverParts[2]) > Integer.parseInt(bundleParts[2])) {
                        Log.i("版本升级方式=====>", "小版本");
                        return "updateBundle";
                    } else {
                        Log.i("版本升级方式=====>", "不需要升级");
                    }
                }
            }
        }
        return "";
    }

    /**
     * Returns the open body stream on status 200 and null otherwise; the caller reads and closes
     * it.
     */
    private static InputStream download(String downLoadUrl){
        try{
            Log.e("升级资源下载地址====>",downLoadUrl);
            URL url=new URL(downLoadUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(1000*120);
            conn.setReadTimeout(1000*120);
            conn.setRequestMethod("GET");
            conn.connect();
            //获取服务器端返回响应码
            int code = conn.getResponseCode();
            Log.i("升级接口服务器返回的状态码=> ",code + "");
            if (code == 200) {
                return conn.getInputStream();
            }
        } catch (IOException e) {
            e.printStackTrace();
            Log.i("tag", e.toString());
        }
        return  null;
    }

    /**
     * apkName is appended to path directly, so path must end with a separator; the directory is
     * created when it is missing.
     */
    public static void downloadApk(String downLoadUrl,String path,String apkName){
        InputStream is = download(downLoadUrl);
        if(null==is){
            return;
        }
        Log.d("写入APK地址==========>",path);
        File ver = new File(path);
        if (!ver.exists()) {
            ver.mkdirs();
        }
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(path + apkName);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Log.i("=====================>","APK下载完成");
    }

    /**
     * Here path is the zip file itself. A failed download returns before the existing file is
     * deleted, so the old bundle survives.
     */
    public static void downloadBundleZip(String downLoadUrl,String path){
        InputStream is = download(downLoadUrl);
        if(null==is){
            return;
        }
        File ver = new File(path);
        if (ver.exists()) {
            ver.delete();
        }
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(path);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            fos.close();
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        Log.i("=====================>","ZIP下载完成");
    }

    /**
     * Entry names are read as ISO-8859-1, which maps each byte to one char, so getBytes("8859_1")
     * recovers the raw name bytes before they are re-decoded as GB2312. targetDir is concatenated
     * directly and must end with a separator.
     */
    public static void Unzip(String zipFile, String targetDir){
        String strEntry; //保存每个zip的条目名称

        File zipFiles = new File(zipFile);
        try {
            ZipFile zip = new ZipFile(zipFiles, StandardCharsets.ISO_8859_1);
            // The canonical form resolves ".." and links, so the containment check below compares
            // like with like.
            String targetPath = new File(String.valueOf(targetDir)).getCanonicalPath();
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while(entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement(); //每个zip条目的实例
                // Directory entries are skipped; the needed folders are created as parents of file
                // entries instead.
                if(!entry.isDirectory()){
                    InputStream entryIn = zip.getInputStream(entry);
                    strEntry = entry.getName();

                    // 条目名称按GB2312重新解码，兼容中文文件名
                    String entryPath = targetDir + new String(strEntry.getBytes("8859_1"), "GB2312");
                    Log.e("解压到目录===========>",entryPath);
                    File entryFile = new File(entryPath);
                    // 跳过解压后位于目标目录之外的条目
                    if(!entryFile.getCanonicalFile().toPath().startsWith(targetPath)){
                        entryIn.close();
                        continue;
                    }
                    if(!entryFile.exists()){
                        File entryParent = entryFile.getParentFile();
                        if(!entryParent.exists()) {
                            entryParent.mkdirs();
                        }
                        entryFile.createNewFile();
                    }
                    // An existing file at the entry path is overwritten.
                    FileOutputStream out = new FileOutputStream(entryFile);
                    byte[] buffer = new byte[10 * 1024];

                    int count;
                    // read returns -1 at the end, and with a non-empty buffer it never returns 0,
                    // so the > 0 test ends the loop only at end of stream.
                    while((count = entryIn.read(buffer)) > 0) {
                        out.write(buffer, 0, count);
                    }
                    out.close();
                    entryIn.close();
                }
            }
            zip.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * 获取请求的数据,参数值按给定编码进行URL编码
     */
    private static StringBuffer getRequestData(Map<String, String> params,
                                               String encode) {
        // For example, {"requestData":"{...}"} becomes requestData=%7B...%7D. An empty map makes
        // deleteCharAt throw, which is caught and yields an empty buffer.
        StringBuffer stringBuffer = new StringBuffer();
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                stringBuffer.append(entry.getKey()).append("=")
                        .append(URLEncoder.encode(entry.getValue(), encode))
                        .append("&");
            }
            stringBuffer.deleteCharAt(stringBuffer.length() - 1); // 删除最后的一个"&"
        } catch (Exception e) {
            e.printStackTrace();
        }
        return stringBuffer;
    }

    /**
     * Reads the whole body and decodes it with the platform default charset, which is UTF-8 on
     * Android.
     */
    private static JSONObject response(InputStream inputStream) {
        JSONObject dataObj=null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        String string = new String(bos.toByteArray());
        Log.i("版本升级接口=====>",string);
        JSONObject jsonData = null;
        try {
            jsonData = new JSONObject(string);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        // Only a reply with code "0000" counts as success; optJSONObject then returns null if
        // "response" is absent or is not an object.
        if (jsonData != null && jsonData.optString("code").equals("0000")) {
            dataObj = jsonData.optJSONObject("response");
        }
        return dataObj;
    }
}
