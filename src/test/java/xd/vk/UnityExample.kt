/*
 * Runs one full login, request and logout cycle against the stub SDK, with the Recorder printing
 * every callback it gets. Each step is followed by idling the main looper, because the callbacks
 * queued there are delivered only when it runs.
 */
package xd.vk

import android.app.Activity
import android.os.Looper
import com.unity3d.player.UnityPlayer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Plays Unity's part, which can't run here: `mvn -q test -Dtest=UnityExample` prints each callback. */
@RunWith(RobolectricTestRunner::class)
class UnityExample {
    @Test
    fun run() {
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val listener = VKWrapperTest.Recorder()
        val unityThread = shadowOf(Looper.getMainLooper())
        // Comes first so the SDK knows the app id that the login intent sends as client_id.
        VKWrapper.init(51234, listener)
        login() // asks for two scopes; the VK app answers with a token
        unityThread.idle()
        VKWrapper.sendRequest("users.get", """{"user_ids":7,"fields":"photo_100"}""", listener)
        unityThread.idle()
        VKWrapper.logout()
        unityThread.idle()
    }
}
