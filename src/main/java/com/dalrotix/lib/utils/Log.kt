package com.dalrotix.lib.utils

/**
 * Thin wrapper over android.util.Log. Calls without a tag are written under [TAG].
 */
object Log {
    private const val TAG = "DalrotixLib"

    fun d(msg: String) {
        android.util.Log.d(TAG, msg)
    }

    fun d(tag: String, msg: String) {
        android.util.Log.d(tag, msg)
    }

    fun e(msg: String) {
        android.util.Log.e(TAG, msg)
    }

    fun e(tag: String, msg: String) {
        android.util.Log.e(tag, msg)
    }

    fun w(msg: String) {
        android.util.Log.w(TAG, msg)
    }

    fun w(tag: String, msg: String) {
        android.util.Log.w(tag, msg)
    }
}
