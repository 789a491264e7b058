/*
 * Wraps an event map as a PayloadSource, returned unchanged or as JSONObject.
 */
package com.appodeal.ads.services.stack_analytics.event_service

import org.json.JSONObject

class MapPayload(private val payload: Map<String, Any?>) : PayloadSource {
    override fun getPayload(): Map<String, Any?> = this.payload
    override fun toJson(): JSONObject = JSONObject(this.payload)
}
