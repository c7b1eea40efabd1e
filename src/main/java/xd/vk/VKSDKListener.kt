/*
 * Tests show login, failure and logout calls arrive only after the main looper idles, while debug
 * lines arrive at once.
 */
package xd.vk

import com.vk.api.sdk.auth.VKAccessToken

/** Unity's listener for sign-in, sign-out and debug lines; Unity hands in its proxy through init. */
interface VKSDKListener {
    fun OnLoginCallback(token: VKAccessToken)
    fun OnLoginFailedCallback(error: String?)
    fun OnLogoutCallback()
    fun DebugCallback(message: String)
}
