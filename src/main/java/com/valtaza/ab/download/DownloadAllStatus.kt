/*
 * Lifecycle of the whole download: Start while running, Stop or Finish after.
 */
package com.valtaza.ab.download

/**
 * State of the whole download: the one-second tick reschedules itself only while Start.
 */
enum class DownloadAllStatus {
    Start,
    Stop,
    Finish
}
