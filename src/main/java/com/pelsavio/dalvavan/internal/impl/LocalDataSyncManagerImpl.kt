/*
 * Pushes a Firebase notification token to the server using the TMMS token and base address that
 * login stored. A single FcmTokenHelper is built on first use and cached in a public field. Later
 * calls reuse that helper and the address, token and device id it was built with.
 */
package com.pelsavio.dalvavan.internal.impl

import android.util.Log
import com.pelsavio.unified.data.sync.local.notification.NotificationTokenSyncRequest
import com.pelsavio.unified.helpers.FcmTokenHelper
import com.pelsavio.dalvavan.internal.storage.WFConfigStorage
import protection.ProtectionModules
import service.LocalDataSync

internal object LocalDataSyncManagerImpl : LocalDataSync {

    @JvmField
    var fcmTokenHelper: FcmTokenHelper? = null

    override suspend fun uploadNotificationToken(request: NotificationTokenSyncRequest): Boolean {
        // Returns false with no network work when the Firebase token, stored TMMS token or base
        // address is empty; unlike hasAuthTokens, these values are not trimmed.
        if (request.firebaseToken == null) {
            return false
        }
        if (WFConfigStorage.TMMS_JWT_TOKEN.getString().isEmpty()) {
            return false
        }
        if (WFConfigStorage.TMMS_BASE_ADDRESS.getString().isEmpty()) {
            return false
        }

        // The helper is built only while the field is null. The values passed here are the ones
        // stored at that moment.
        if (fcmTokenHelper == null) {
            fcmTokenHelper = FcmTokenHelper(
                WFConfigStorage.TMMS_BASE_ADDRESS.getString(),
                WFConfigStorage.TMMS_JWT_TOKEN.getString(),
                null,
                request.deviceId,
                ProtectionModules.getModules(),
                request.deviceId
            )
        }

        val result = fcmTokenHelper?.updateFcmToken(request.firebaseToken!!)
        Log.d("LocalDataSyncManagerImp", "uploadNotificationToken: ${request.firebaseToken} --> $result")
        // The elvis turns a null result into false.
        return result ?: false
    }
}
