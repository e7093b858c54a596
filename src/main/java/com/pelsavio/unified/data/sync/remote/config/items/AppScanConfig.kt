/*
 * Holds five on/off switches for app scan checks; none has a default, so each must be passed.
 */
package com.pelsavio.unified.data.sync.remote.config.items

data class AppScanConfig(
    val needCheckMalware:Boolean,
    val needCheckPrivacy:Boolean,
    val needCheckRepack:Boolean,
    val needCheckSdCard:Boolean,
    val needCheckVulnerability:Boolean
)
