// Stand-in for the VK Android SDK's core and for VK's sign-in and API servers, which can't be reached here.
package com.vk.api.sdk

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthCallback
import com.vk.api.sdk.auth.VKScope
import com.vk.api.sdk.exceptions.VKAuthException
import com.vk.api.sdk.requests.VKRequest
import org.json.JSONObject

object VK {
    private const val AUTH_REQUEST = 282
    private var config: VKApiConfig? = null
    private val tokenExpiredHandlers = ArrayList<VKTokenExpiredHandler>()

    fun setConfig(config: VKApiConfig) { this.config = config }
    /**
     * Fixed here, whereas the SDK's VK.getApiVersion reads the version from its config.
     */
    fun getApiVersion() = "5.199"
    private fun storage() = config?.secureKeyValueStorage
    fun isLoggedIn() = storage()?.let { VKAccessToken.restore(it) } != null
    fun logout() { storage()?.let { VKAccessToken.remove(it) } }
    fun addTokenExpiredHandler(handler: VKTokenExpiredHandler) = tokenExpiredHandlers.add(handler)
    fun removeTokenExpiredHandler(handler: VKTokenExpiredHandler) = tokenExpiredHandlers.remove(handler)

    fun login(activity: Activity, scopes: Collection<VKScope>) {
        val intent = Intent("com.vkontakte.android.action.SDK_AUTH").putExtra("client_id", config!!.appId)
            .putExtra("scope", scopes.joinToString(",") { it.name.lowercase() })
        activity.startActivityForResult(intent, AUTH_REQUEST)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent, callback: VKAuthCallback): Boolean {
        if (requestCode != AUTH_REQUEST) return false
        val token = data.getStringExtra("access_token")?.takeIf { resultCode == Activity.RESULT_OK && data.hasExtra("user_id") }
            ?.let { VKAccessToken(data.getStringExtra("user_id")!!.toLong(), it) }
        if (token == null) callback.onLoginFailed(VKAuthException(data.getStringExtra("error")))
        else callback.onLogin(token.also { it.save(storage()!!) })
        return true
    }

    /**
     * Answers synchronously on the caller's thread, whereas the real SDK runs the request in the
     * background and posts the callback to the main thread.
     */
    fun <T> execute(request: VKRequest<T>, callback: VKApiCallback<T>) {
        // Fails with error 5 whenever no token is stored, without asking a server, while the real
        // SDK learns this only from the API's answer.
        if (!isLoggedIn()) {
            tokenExpiredHandlers.forEach { it.onTokenExpired() }
            return callback.fail(Exception("VK API error 5"))
        }
        val response = JSONObject().put("method", request.method).put("params", JSONObject(request.params.toMap()))
        callback.success(request.parse(JSONObject().put("response", response)))
    }
}

interface VKApiCallback<T> {
    fun success(result: T)
    fun fail(error: Exception)
}

interface VKTokenExpiredHandler {
    fun onTokenExpired()
}

class VKApiConfig(context: Context, val appId: Int, validationHandler: VKDefaultValidationHandler,
                  val secureKeyValueStorage: VKPreferencesKeyValueStorage)

class VKDefaultValidationHandler(context: Context)

class VKPreferencesKeyValueStorage(context: Context) {
    private val preferences = context.getSharedPreferences("vk_sdk_storage", Context.MODE_PRIVATE)
    fun put(key: String, value: String) = preferences.edit().putString(key, value).apply()
    fun get(key: String): String? = preferences.getString(key, null)
    fun remove(key: String) = preferences.edit().remove(key).apply()
}
