/*
 * Two outcomes. from() decides by the exception alone, so a request with zero bytes and no
 * exception counts as Success.
 */
package com.valtaza.ab.download

/**
 * Outcome of one download request.
 */
enum class ResultType {
    Success,
    Fail;

    companion object {
        /** A request that ended with an exception failed; any other succeeded. */
        fun from(entry: DownloadEntry): ResultType =
            if (entry.realCause == null) Success else Fail
    }
}
