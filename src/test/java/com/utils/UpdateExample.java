/*
 * Runs the full upgrade flow against a live server, with settings taken from system properties. It
 * reads the local resource version from package.json and asks the server for its version.
 * UpdateUtils.updateMethod then chooses between downloading a new APK and downloading and
 * unpacking a resource bundle, and the result is printed.
 */
package com.utils;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * 示例：应用检查并执行升级的全流程（见 README）。
 * 系统属性：appId、appVersion（应用本身版本）、serverUrl（升级服务器地址）、folder（本地资源目录）。
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

    @Test
    public void update() {
        String appId = System.getProperty("appId", "demo");
        String appVersion = System.getProperty("appVersion", "1.0.0");
        String serverUrl = System.getProperty("serverUrl", "http://localhost:8000/");
        // The trailing "/" is needed because later paths are built by plain concatenation, e.g.
        // "target/demo-app/" + "package.json".
        String folder = System.getProperty("folder", "target/demo-app") + "/";
        // Creates the folder on a first run so the downloads below have somewhere to write; an
        // existing folder is left as it is.
        new File(folder).mkdirs();

        // Per the tests, a missing file reads as "1.0.0" and an unparseable one as "0.0.0", so a
        // fresh folder still yields a comparable version.
        String bundleVersion = UpdateUtils.getBundleVersion(folder + "package.json");
        System.out.println("本地资源版本: " + bundleVersion);
        JSONObject response = UpdateUtils.queryServerVersion(appId, serverUrl);
        // A null reply also covers a server answer whose code is not "0000" (see the tests), so
        // there is nothing to compare against.
        if (response == null) {
            System.out.println("升级服务器没有给出版本信息，结束");
            return;
        }
        System.out.println("服务器版本信息: " + response);
        // Any other result, such as "" when the server is not newer, falls through both branches
        // and ends the run.
        String method = UpdateUtils.updateMethod(appVersion, bundleVersion, response.optString("version"));
        System.out.println("升级方式: \"" + method + "\"");
        if ("updateApk".equals(method)) {
            UpdateUtils.downloadApk(response.optString("apkUrl"), folder, "update.apk");
            File apk = new File(folder, "update.apk");
            System.out.println("APK: " + apk + (apk.exists() ? " (" + apk.length() + " 字节)" : " 没有下载"));
        } else if ("updateBundle".equals(method)) {
            // The zip is unpacked into the same folder, so if the bundle carries package.json, the
            // version read next is the new one.
            UpdateUtils.downloadBundleZip(response.optString("bundleUrl"), folder + "bundle.zip");
            UpdateUtils.Unzip(folder + "bundle.zip", folder);
            System.out.println("升级后的资源版本: " + UpdateUtils.getBundleVersion(folder + "package.json"));
        }
    }
}
