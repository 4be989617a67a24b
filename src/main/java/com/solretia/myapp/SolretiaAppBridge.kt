/*
 * Gives page JavaScript the device id, a fixed version "1.0", the platform, and the device model
 * and OS release.
 */
package com.solretia.myapp

import android.os.Build
import android.webkit.JavascriptInterface

class SolretiaAppBridge(private val deviceId: String) {
    @JavascriptInterface fun getDeviceId(): String = deviceId
    @JavascriptInterface fun getAppVersion(): String = "1.0"
    @JavascriptInterface fun getPlatform(): String = "android"
    @JavascriptInterface fun getDeviceModel(): String = Build.MODEL
    @JavascriptInterface fun getOsVersion(): String = Build.VERSION.RELEASE
}
