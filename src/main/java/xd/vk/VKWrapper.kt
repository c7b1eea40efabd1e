/*
 * Bridges Unity to the VK Android SDK: the static companion methods called from Unity set up a
 * listener, start login, run API requests and log out, while the activity itself only hosts the VK
 * login flow. Calls start with init, which stores the listener, registers a token-expiry handler
 * and creates the Handler that carries listener and request results back to the thread that first
 * called init. login, logout and sendRequest do nothing before init. login saves the scopes and
 * launches this activity; onCreate configures VK with the saved appID and starts login, and
 * onActivityResult reports the outcome and finishes the activity.
 */
package xd.vk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler

import com.unity3d.player.UnityPlayer
import com.vk.api.sdk.VK
import com.vk.api.sdk.VKApiCallback
import com.vk.api.sdk.VKApiConfig
import com.vk.api.sdk.VKDefaultValidationHandler
import com.vk.api.sdk.VKPreferencesKeyValueStorage
import com.vk.api.sdk.VKTokenExpiredHandler
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKAuthCallback
import com.vk.api.sdk.auth.VKScope
import com.vk.api.sdk.exceptions.VKAuthException
import com.vk.api.sdk.requests.VKRequest

import org.json.JSONException
import org.json.JSONObject

class VKWrapper : Activity() {
    companion object {
        var appID: Int = 0
        var isInitialized = false

        /**
         * Written by login and read by onCreate; the launch intent carries no extras, so the
         * scopes reach the activity only through this shared field.
         */
        var scopes: ArrayList<VKScope> = ArrayList()

        //Трекер истечения токена добавляется при каждом вызове init. Если он уже был добавлен ранее, старый трекер сначала удаляется.
        var tokenTrackerAdded = false

        lateinit var authCallback: VKSDKListener

        /**
         * Created only on the first init and kept on later ones, so it stays bound to the looper
         * of the thread that first called init.
         */
        lateinit var unityMainThreadHandler: Handler
        lateinit var tokenTracker: VKTokenExpiredHandler

        @JvmStatic
        fun isLoggedIn(): Boolean {
            return VK.isLoggedIn()
        }

        @JvmStatic
        fun getAppiVersion(): String {
            return VK.getApiVersion()
        }


        @JvmStatic
        fun init(_appID: Int, listener: VKSDKListener) {
            authCallback = listener
            // The flag guards the read of the lateinit tracker, which would throw if it had never
            // been assigned.
            if (tokenTrackerAdded)
                VK.removeTokenExpiredHandler(tokenTracker)
            tokenTracker = object : VKTokenExpiredHandler {
                override fun onTokenExpired() {
                    // Token expiry reaches the listener as a logout. authCallback is read when
                    // expiry happens, so it reaches the listener from the latest init.
                    unityMainThreadHandler.post { authCallback.OnLogoutCallback() }
                }
            }
            VK.addTokenExpiredHandler(tokenTracker)
            tokenTrackerAdded = true

            if (!isInitialized) {
                unityMainThreadHandler = Handler()
            }

            isInitialized = true
            appID = _appID
        }

        @JvmStatic
        fun login(scopesArray: Array<VKScope> = arrayOf()) {
            if (!isInitialized) return
            // Replaces the previous scopes instead of appending, so each login asks only for this
            // call's scopes; the default empty array leaves the list empty.
            scopes = ArrayList(scopesArray.size)
            scopes.addAll(scopesArray)
            authCallback.DebugCallback("Необходимы доп разрешений: " + scopesArray.size)
            for (scope in scopesArray) {
                authCallback.DebugCallback("[Java] Запрошено разрешение: " + scope)
            }
            UnityPlayer.currentActivity.startActivity(Intent(UnityPlayer.currentActivity, VKWrapper::class.java))
        }

        @JvmStatic
        fun getAccessToken(): VKAccessToken? {
            // Restores from the same preferences storage that onCreate gives to VKApiConfig, so
            // this returns the token saved by the last login, or null when Unity has no current
            // activity.
            return if (UnityPlayer.currentActivity == null) {
                authCallback.DebugCallback("UnityPlayerActivity == null")
                null
            } else VKAccessToken.restore(VKPreferencesKeyValueStorage(UnityPlayer.currentActivity))
        }

        @JvmStatic
        fun logout() {
            if (!isInitialized) return
            VK.logout()
            // Posted even though VK.logout reports nothing, using the same listener method as
            // token expiry.
            unityMainThreadHandler.post { authCallback.OnLogoutCallback() }
        }

        @JvmStatic
        @Throws(JSONException::class)
        fun sendRequest(path: String, params: String, callback: VKRequestCallback) {
            if (!isInitialized) return
            authCallback.DebugCallback("[Java] sendRequst called")
            val request = object : VKRequest<String>(path) {
                // Hands back the whole response JSON as text, so the caller parses it.
                override fun parse(r: JSONObject): String {
                    return r.toString()
                }
            }
            if (!params.isEmpty()) {
                authCallback.DebugCallback("[Java] params not emty")
                // params must be a JSON object string, or a JSONException is thrown. Each value is
                // added as a string, e.g. {"user_ids":1} adds user_ids="1".
                val jsonParams = JSONObject(params)
                val iter: Iterator<String> = jsonParams.keys()
                while (iter.hasNext()) {
                    val key = iter.next()
                    authCallback.DebugCallback("[Java]$key: " + jsonParams.getString(key))
                    request.addParam(key, jsonParams.getString(key))
                }
            }
            authCallback.DebugCallback("[Java] start execute")
            VK.execute(request, object : VKApiCallback<String> {
                override fun success(result: String) {
                    authCallback.DebugCallback("[Java] success")
                    // Both outcomes are posted so the Unity callback runs on the handler's thread,
                    // not on the thread VK uses for the callback.
                    unityMainThreadHandler.post { callback.success(result) }
                }

                override fun fail(error: Exception) {
                    authCallback.DebugCallback("[Java] fail")
                    unityMainThreadHandler.post { callback.fail(error) }
                }
            })
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        println("AppID: " + appID)
        // Config is set each time the activity is created, so the appID from the most recent init
        // is the one used.
        VK.setConfig(
            VKApiConfig(
                this,
                appId = appID,
                validationHandler = VKDefaultValidationHandler(this),
                secureKeyValueStorage = VKPreferencesKeyValueStorage(UnityPlayer.currentActivity)
            )
        )
        VK.login(this, scopes)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Before init there is no listener or handler to report to, so the result goes to default
        // handling instead.
        if (!isInitialized) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        val callback: VKAuthCallback = object : VKAuthCallback {
            override fun onLogin(token: VKAccessToken) {
                unityMainThreadHandler.post { authCallback.OnLoginCallback(token) }
                // Closes the login activity after the result is queued, returning to Unity.
                finish()
            }

            override fun onLoginFailed(authException: VKAuthException) {
                unityMainThreadHandler.post { authCallback.OnLoginFailedCallback(authException.webViewError) }
                finish()
            }
        }
        // Null data (a cancelled login), or a result VK does not recognize, is a failed login.
        data?.let {
            if (!VK.onActivityResult(requestCode, resultCode, it, callback)) {
                callback.onLoginFailed(VKAuthException(null))
            }
        } ?: callback.onLoginFailed(VKAuthException(null))
    }
}
