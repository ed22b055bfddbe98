/*
 * Describes an available build by version code, version name, APK URL and SHA-256.
 */
package ai.renmelin.mobile

data class AppUpdate(val versionCode: Int, val versionName: String, val apkUrl: String, val sha256: String)
