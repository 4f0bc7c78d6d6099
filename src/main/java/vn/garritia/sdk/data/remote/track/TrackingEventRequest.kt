/*
 * Holds one tracking event, which Gson writes with the snake_case keys client_id, event_name and
 * event_data.
 */
package vn.garritia.sdk.data.remote.track

import com.google.gson.annotations.SerializedName

data class TrackingEventRequest(
    @SerializedName("client_id") val clientId: String,
    @SerializedName("event_name") val eventName: String,
    @SerializedName("event_data") val eventData: Map<String, Any>
)
