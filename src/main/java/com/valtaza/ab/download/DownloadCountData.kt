/*
 * The counters grow through incDownloadData, one call per finished request, and start from zero in
 * each new instance.
 */
package com.valtaza.ab.download

/**
 * Requests on one network type (download_Network_Type, the DownloadNetworkType ordinal) since the
 * previous send, sent every interval seconds. downloadMinute is the whole minutes of downloading
 * so far, set when sent.
 */
class DownloadCountData : TeaMessage("download_count") {
    var interval = 0
    var download_Network_Type = 0
    var downloadMinute = 0
    var reqCount = 0
    var successCount = 0
    var failCount = 0
    /** Seconds and bytes of all the requests counted. */
    var downloadDuration = 0f
    var downloadContentLength = 0L
    /** Failed requests by the reporter's ErrorType of their exception. */
    val errorTypeCount = mutableMapOf<ErrorType, Int>()

    /**
     * Every request adds to reqCount, duration and bytes. For example, a 1.5 s success of 2048
     * bytes plus a 0.5 s failure of 0 bytes gives reqCount 2, successCount 1, failCount 1,
     * downloadDuration 2.0 and downloadContentLength 2048.
     */
    fun incDownloadData(
        resultType: ResultType,
        downloadDuration: Float,
        downloadContentLength: Long,
        reporter: IDownloadReporter,
        entry: DownloadEntry
    ) {
        reqCount++
        this.downloadDuration += downloadDuration
        this.downloadContentLength += downloadContentLength
        if (resultType == ResultType.Success) {
            successCount++
            return
        }
        failCount++
        val realCause = entry.realCause ?: return
        // Any reporter other than TeaReporter files every failure under Other.
        val errorType = (reporter as? TeaReporter)?.getErrorType(realCause) ?: ErrorType.Other
        errorTypeCount[errorType] = (errorTypeCount[errorType] ?: 0) + 1
    }
}
