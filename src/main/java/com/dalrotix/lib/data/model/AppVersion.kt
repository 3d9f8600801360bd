/*
 * Pairs a numeric version code with its readable version name.
 */
package com.dalrotix.lib.data.model

data class AppVersion(
    val versionCode: Long,
    val versionName: String
)
