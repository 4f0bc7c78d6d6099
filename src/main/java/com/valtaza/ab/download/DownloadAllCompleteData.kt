/*
 * Whole-download summary message; the four counters stay zero until the sender fills them.
 */
package com.valtaza.ab.download

/**
 * Totals of the whole download, sent once when it completes; downloadMinute is whole minutes.
 */
class DownloadAllCompleteData : TeaMessage("download_all_complete") {
    var errorCount = 0
    var retryCount = 0
    var fileCount = 0
    var downloadMinute = 0
}
