/*
 * Holds install source tags, package, install time, country, app version and device details, which
 * ApiService posts whole as one request body.
 */
package com.dalrotix.lib.data.model

data class InstallReferrerData(
    val utmSource: String,
    val utmMedium: String,
    val utmContent: String,
    val currentGamePackage: String,
    val installDateTime: Long,
    val country: String,
    val appVersionCode: Long,
    val deviceManufacturer: String,
    val deviceModel: String,
    val androidVersionApi: String


)
