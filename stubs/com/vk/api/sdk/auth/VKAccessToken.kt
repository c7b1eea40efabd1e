// Stand-in for the VK Android SDK's auth classes.
package com.vk.api.sdk.auth

import com.vk.api.sdk.VKPreferencesKeyValueStorage
import com.vk.api.sdk.exceptions.VKAuthException

class VKAccessToken(val userId: Long, val accessToken: String) {
    fun save(storage: VKPreferencesKeyValueStorage) {
        storage.put("user_id", userId.toString())
        storage.put("access_token", accessToken)
    }

    companion object {
        fun restore(storage: VKPreferencesKeyValueStorage) =
            storage.get("access_token")?.let { VKAccessToken(storage.get("user_id")!!.toLong(), it) }

        fun remove(storage: VKPreferencesKeyValueStorage) = listOf("user_id", "access_token").forEach(storage::remove)
    }
}

interface VKAuthCallback {
    fun onLogin(token: VKAccessToken)
    fun onLoginFailed(authException: VKAuthException)
}

/** The VK API's access permissions. */
enum class VKScope {
    NOTIFY, FRIENDS, PHOTOS, AUDIO, VIDEO, STORIES, PAGES, STATUS, NOTES, MESSAGES, WALL,
    ADS, OFFLINE, DOCS, GROUPS, NOTIFICATIONS, STATS, EMAIL, MARKET, PHONE
}
