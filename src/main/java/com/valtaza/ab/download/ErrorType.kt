/*
 * Failure categories, with Other as the fallback when none applies.
 */
package com.valtaza.ab.download

/**
 * Kind of failure of a download request, as TeaReporter.getErrorType classifies its exception.
 */
enum class ErrorType {
    CannotConnectHost,
    _404NotFound,
    TimeOut,
    Other
}
