/*
 * Reads and writes the device id, access and refresh tokens and the server key PEM in one private
 * SharedPreferences file; every getter returns an empty string when its key is absent.
 */
package com.torsavik.service.util

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    private const val FILE = "torsavik_prefs"

    private fun sp(c: Context): SharedPreferences = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun deviceId(c: Context) = sp(c).getString("device_id", "") ?: ""
    fun accessToken(c: Context) = sp(c).getString("access_token", "") ?: ""
    fun refreshToken(c: Context) = sp(c).getString("refresh_token", "") ?: ""
    fun serverKeyPem(c: Context) = sp(c).getString("server_key_pem", "") ?: ""
    /**
     * A device counts as paired exactly when a non-empty device id is stored; the tokens are not
     * checked.
     */
    fun paired(c: Context) = deviceId(c).isNotEmpty()

    /** 设备 id + 令牌对一次性写入 */
    fun savePair(c: Context, deviceId: String, access: String, refresh: String) {
        // One editor writes all three keys, and apply persists them asynchronously.
        sp(c).edit().putString("device_id", deviceId)
            .putString("access_token", access)
            .putString("refresh_token", refresh).apply()
    }

    /** 仅写入 access 令牌，refresh 保持原值 */
    fun saveAccess(c: Context, access: String) {
        sp(c).edit().putString("access_token", access).apply()
    }

    /** 保存服务端公钥 PEM */
    fun saveServerKey(c: Context, pem: String) {
        sp(c).edit().putString("server_key_pem", pem).apply()
    }
}
