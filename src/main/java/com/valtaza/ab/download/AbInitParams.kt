package com.valtaza.ab.download

/**
 * What the game hands TeaReporter: its Stark app id, package name and Stark version (the app id and
 * version are stamped on every message), the game version and user id StarkTeaSDK is initialised
 * with, and initInterval, the seconds between two sends of the download counts.
 */
class AbInitParams(
    val appId: String,
    val packageName: String,
    val starkVersion: String,
    val gameVersion: String,
    val uid: String,
    val initInterval: Int
)
