package com.valtaza.ab.download

/**
 * One finished download request: how long it took in seconds, the bytes it carried and, when it
 * failed, the exception that ended it.
 */
class DownloadEntry(
    val downloadDuration: Float,
    val downloadContentLength: Long,
    val realCause: Exception? = null
)
