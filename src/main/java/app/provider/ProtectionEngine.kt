/*
 * Gives one entry point to the scanning services. getInstance returns ScanInitializer, and the
 * default getters return fixed singleton objects. Only init and getReportService lack a body, so
 * each implementer must supply those two.
 */
package app.provider

import android.content.Context

import app.scan.ScanEngineFacade
import app.scan.ScanFacade
import app.scan.ScanInitializer
import app.scan.ScanSettings

import scanconfig.EngineConfig

import app.scan.api.EngineApi
import app.scan.api.ScanApi
import app.scan.api.SettingsApi
import app.scan.api.UpdateInfoApi

import app.scan3.EngineListener
import app.scan3.ScanCallback

interface ProtectionEngine {

    fun init(
        context: Context,
        callback: ScanCallback,
        config: EngineConfig,
        listener: EngineListener?
    )

    fun getRatingService(): EngineApi {
        return ScanEngineFacade
    }

    fun getReportService(): UpdateInfoApi

    fun getUrlChecker(): SettingsApi {
        return ScanSettings
    }

    fun getBlockService(): ScanApi {
        return ScanFacade
    }

    companion object {

        @JvmStatic
        fun getInstance(): ProtectionEngine {
            return ScanInitializer
        }
    }
}
