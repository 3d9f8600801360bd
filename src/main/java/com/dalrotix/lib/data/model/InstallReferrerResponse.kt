/*
 * Server reply to the referrer post; both fields may be null, and only success can be reassigned.
 */
package com.dalrotix.lib.data.model

data class InstallReferrerResponse(
    var success: Boolean?,
    val message : String?
)
