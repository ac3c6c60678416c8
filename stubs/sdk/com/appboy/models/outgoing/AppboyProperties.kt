// Plain stand-in for Braze's com.appboy API: the properties of a custom event.
package com.appboy.models.outgoing

import org.json.JSONObject

class AppboyProperties() {
    val properties = mutableMapOf<String, Any?>()

    constructor(json: JSONObject) : this() {
        json.keys().forEach { properties[it] = json.opt(it) }
    }
}
