/*
 * Drives VKWrapper from Unity's side against the stub SDK. Each test gets a fresh host activity
 * and init, signs in through the shared login helper, and then checks both what the SDK was asked
 * and what reached the Recorder. Login results, logout and request answers show up only after the
 * main looper idles, so tests assert an empty list first and the whole sequence after idle().
 */
package xd.vk

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.unity3d.player.UnityPlayer
import com.vk.api.sdk.VK
import com.vk.api.sdk.auth.VKAccessToken
import com.vk.api.sdk.auth.VKScope
import org.json.JSONException
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Unity's login, answered by the VK app (a token by default); gives the bridge. */
fun login(resultCode: Int = Activity.RESULT_OK, answer: Intent? = Intent().putExtra("access_token", "tok").putExtra("user_id", "7")): Activity {
    VKWrapper.login(arrayOf(VKScope.FRIENDS, VKScope.WALL))
    // VKWrapper is itself an Activity, so it is built from the intent that login just started from
    // Unity's activity; setup() then has it start the VK sign-in.
    val bridge = Robolectric.buildActivity(VKWrapper::class.java, shadowOf(UnityPlayer.currentActivity).nextStartedActivity).setup().get()
    // receiveResult reuses the request code the bridge started that intent with, so the SDK
    // accepts this answer as its own sign-in result.
    shadowOf(bridge).receiveResult(shadowOf(bridge).peekNextStartedActivityForResult().intent, resultCode, answer)
    return bridge
}

@RunWith(RobolectricTestRunner::class)
class VKWrapperTest {
    /** Plays Unity's listener and request callback: prints and keeps what it gets. */
    class Recorder : VKSDKListener, VKRequestCallback {
        val events = ArrayList<String>()
        val debug = ArrayList<String>()
        /**
         * Debug lines are kept apart, so that events can be compared as a whole.
         */
        private fun add(to: ArrayList<String>, event: String) = println(event).also { to += event }
        override fun OnLoginCallback(token: VKAccessToken) = add(events, "login ${token.accessToken}")
        override fun OnLoginFailedCallback(error: String?) = add(events, "failed $error")
        override fun OnLogoutCallback() = add(events, "logout")
        override fun DebugCallback(message: String) = add(debug, message)
        override fun success(result: String) = add(events, result)
        override fun fail(error: Exception) = add(events, "fail ${error.message}")
    }

    private val unity = Recorder()

    @Before
    fun setUp() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        VKWrapper.init(51, unity)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun loginAnswersThroughUnityHandler() {
        val bridge = login()
        assertTrue(bridge.isFinishing)
        val vkLogin = shadowOf(bridge).nextStartedActivityForResult.intent
        assertEquals(51, vkLogin.getIntExtra("client_id", 0))
        // Scopes go out as lowercased enum names joined by commas, in the order given: FRIENDS and
        // WALL give friends,wall.
        assertEquals("friends,wall", vkLogin.getStringExtra("scope"))
        assertEquals(listOf<String>(), unity.events)
        // A cancelled answer reports its error extra as the failure text, and an answer with no
        // intent reports null.
        assertTrue(login(Activity.RESULT_CANCELED, Intent().putExtra("error", "denied")).isFinishing)
        assertTrue(login(Activity.RESULT_CANCELED, null).isFinishing)
        idle()
        assertEquals(listOf("login tok", "failed denied", "failed null"), unity.events)
    }

    @Test
    fun tokenIsStoredAndReadBack() {
        login()
        assertTrue(VKWrapper.isLoggedIn())
        assertEquals("tok", VKWrapper.getAccessToken()!!.accessToken)
        // With no host activity, getAccessToken gives null and explains this through DebugCallback
        // at once, without waiting for the looper.
        UnityPlayer.currentActivity = null
        assertNull(VKWrapper.getAccessToken())
        assertEquals("UnityPlayerActivity == null", unity.debug.last())
    }

    @Test
    fun logoutForgetsTokenAndTellsUnity() {
        login()
        VKWrapper.logout()
        assertFalse(VKWrapper.isLoggedIn())
        idle()
        assertEquals(listOf("login tok", "logout"), unity.events)
    }

    @Test
    fun requestSendsParamsAsStrings() {
        login()
        // JSON values go out as strings, so user_ids 7 becomes "7", and the stub echoes the method
        // and params under response.
        VKWrapper.sendRequest("users.get", """{"user_ids":7,"fields":"photo"}""", unity)
        assertEquals(listOf<String>(), unity.events)
        // Malformed params throw to the caller instead of reaching fail, and they queue nothing.
        assertThrows(JSONException::class.java) { VKWrapper.sendRequest("users.get", "{", unity) }
        // An empty params string is accepted and sends no params.
        VKWrapper.sendRequest("account.getInfo", "", unity)
        idle()
        assertEquals(listOf("login tok",
            """{"response":{"method":"users.get","params":{"user_ids":"7","fields":"photo"}}}""",
            """{"response":{"method":"account.getInfo","params":{}}}"""
        ), unity.events)
    }

    @Test
    fun unauthorizedRequestLogsOutOnceAfterInitTwice() {
        VKWrapper.logout() // ends a login that an earlier test left in the SDK
        idle()
        val second = Recorder()
        VKWrapper.init(51, second)
        // No token is stored, so the stub runs the expiry handlers before failing, and exactly one
        // logout must precede the failure even though init ran twice.
        VKWrapper.sendRequest("users.get", "", second)
        idle()
        assertEquals(listOf("logout", "fail VK API error 5"), second.events)
    }

    @Test
    fun apiVersionIsSdks() = assertEquals(VK.getApiVersion(), VKWrapper.getAppiVersion())
}
