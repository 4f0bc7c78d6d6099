/*
 * Ordinals run 0, 1, 2 in declared order, so reordering changes the reported values.
 */
package com.valtaza.ab.download

/**
 * Network the downloads run on; TeaReporter counts requests per type. The ordinal is the value
 * reported as download_Network_Type.
 */
enum class DownloadNetworkType {
    Bg_None,
    Bg_4G,
    Bg_Wifi
}
