/*
 * Error report for one failed asset: its key and error text.
 */
package com.valtaza.ab.download

/**
 * The error message of a failed asset download, sent once per asset key and message.
 */
class CustomErrorData : TeaMessage("custom_error") {
    var assetKey = ""
    var errorString = ""
}
