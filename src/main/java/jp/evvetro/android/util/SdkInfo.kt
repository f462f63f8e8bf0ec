/*
 * Returns the SDK version from BuildConfig and the constant OS name "android"; both are fixed for
 * a given build.
 */
package jp.evvetro.android.util

import jp.evvetro.android.BuildConfig

/**
 * The SDK's own version and platform, as every log line carries them ("ver", "os").
 */
object SdkInfo {

    fun getPlatformVersion(): String {
        return BuildConfig.SDK_VERSION_NAME
    }

    fun getOsName(): String {
        return "android"
    }
}
