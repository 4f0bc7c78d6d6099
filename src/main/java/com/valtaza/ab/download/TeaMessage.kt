/*
 * @Transient keeps eventName out of Gson's output; subclasses add the fields that make up each
 * body.
 */
package com.valtaza.ab.download

/**
 * A message sent through StarkTeaSDK under eventName. TeaReporter stamps the app id and Stark
 * version on each one; Gson turns the fields (not the event name) into the JSON body.
 */
abstract class TeaMessage(@Transient val eventName: String) {
    var appId = ""
    var starkVersion = ""
}
