/*
 * Computes an HMAC-SHA256 of a string, keyed by SECRET_KEY unless another secret is passed, and
 * returns it as lowercase hex.
 */
package com.dalrotix.lib.utils

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object ApiSecurity {

    const val PUBLIC_KEY = "database"
    private const val SECRET_KEY = "file"

    fun generateHmacSHA256(
        data: String,
        secret: String = SECRET_KEY
    ): String {
        Log.d("generateHmacSHA256() called with: data = $data")
        val secretKeySpec = SecretKeySpec(secret.toByteArray(), "HmacSHA256")
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(secretKeySpec)
        val rawHmac = mac.doFinal(data.toByteArray())
        // Each of the 32 MAC bytes becomes two hex digits, giving a 64-character string.
        return rawHmac.joinToString("") { "%02x".format(it) }
    }

}
