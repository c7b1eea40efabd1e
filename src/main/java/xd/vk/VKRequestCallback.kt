/*
 * Callback contract that VKWrapper.sendRequest reports to; the tests' Recorder implements it.
 */
package xd.vk

/** Unity's callback for one sendRequest: the result's JSON text, or the error. */
interface VKRequestCallback {
    fun success(result: String)
    fun fail(error: Exception)
}
