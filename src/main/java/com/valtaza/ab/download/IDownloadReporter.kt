package com.valtaza.ab.download

/**
 * A reporter of download statistics. DownloadCountData is handed one with each request and asks
 * it for the ErrorType of a failed request.
 */
interface IDownloadReporter
