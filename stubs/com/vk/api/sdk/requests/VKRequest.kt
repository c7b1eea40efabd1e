// Stand-in for the VK Android SDK's API request.
package com.vk.api.sdk.requests

import org.json.JSONObject

abstract class VKRequest<T>(val method: String) {
    val params = LinkedHashMap<String, String>()

    /**
     * Takes only String values, whereas the SDK's VKRequest also has overloads for numbers and
     * lists.
     */
    fun addParam(name: String, value: String) {
        params[name] = value
    }

    abstract fun parse(r: JSONObject): T
}
