/*
 * Signs the device in against an auth server, refreshes one of its tokens and signs it out,
 * keeping the tokens and status fields in WFConfigStorage. login stores the region address, posts
 * the credentials and saves tokens only when both come back. renewToken and logout read those
 * stored tokens to build TokenOpRequest bodies for the default API. logout checks hasAuthTokens
 * through getDeviceId, uploads the notification token through LocalDataSyncManagerImpl while the
 * tokens still exist, and clears storage only after the server call succeeds.
 */
package com.pelsavio.dalvavan.internal.impl

import com.pelsavio.android.base.util.Log
import com.pelsavio.unified.data.auth.LoginRequest
import com.pelsavio.unified.data.sync.local.notification.NotificationTokenSyncRequest
import com.pelsavio.unified.helpers.PreferenceStore
import com.pelsavio.dalvavan.internal.api.auth.beans.login.WFLoginRequest
import com.pelsavio.dalvavan.internal.api.auth.beans.login.WFLoginResponse
import com.pelsavio.dalvavan.internal.api.auth.beans.token.TokenOpRequest
import com.pelsavio.dalvavan.internal.storage.WFConfigStorage
import com.pelsavio.dalvavan.server.remote.DalvavanServer
import app.zenderen.GlobalState
import api.AuthApiFactory
import service.AuthService
import java.io.IOException
import java.net.ConnectException

internal object AuthImpl : AuthService {
    override fun isAvailable(): Boolean = true

    override suspend fun login(request: LoginRequest): Boolean {
        // Stored before the password check, so even a request that is rejected here leaves the
        // region address set.
        WFConfigStorage.TMMS_AUTH_REGION_ADDRESS.set(request.baseServerAddress)
        if (request.password == null) {
            Log.warn(TAG, "login connect password is null")
            return false
        }

        // Stays null if either handler below runs; login then logs code=null and returns false,
        // with the exception message kept in TMMS_MESSAGE.
        var response: WFLoginResponse? = null
        try {
            response = AuthApiFactory.create(request.baseServerAddress)
                .login(
                    WFLoginRequest(
                        device_id = request.accountName,
                        pscd = request.password,
                        sys = "android",
                        wf_api_url = request.authLink
                    )
                )
        } catch (e: ConnectException) {
            // ConnectException is a subclass of IOException, so this handler has to come before
            // the general one to be reached.
            Log.warn(TAG, "login connect error: ", e)
            WFConfigStorage.TMMS_MESSAGE.set(e.message)
        } catch (e: IOException) {
            Log.warn(TAG, "login unknown error: ", e)
            WFConfigStorage.TMMS_MESSAGE.set(e.message)
        }
        // The response carries auth tokens, so only its code is logged
        Log.info(TAG, "login: code=${response?.code}")
        if (response == null) {
            return false
        }

        // The code, message and status fields are stored before the token checks, so callers can
        // read why a login returned false.
        WFConfigStorage.TMMS_ERROR_CODE.set(response.code)
        WFConfigStorage.TMMS_MESSAGE.set(response.message)
        WFConfigStorage.WF_STATUS_CODE.set(response.data?.wf_resp?.status)
        WFConfigStorage.WF_STATUS_DESC.set(response.data?.wf_resp?.status_desc)

        // Both tokens are required; if either is null, nothing token-related is written and
        // earlier stored tokens are left as they were.
        if (response.data?.wf_resp?.token == null) {
            return false
        }
        if (response.data?.tmms_token == null) {
            return false
        }

        // The !! relies on the token check above having shown that wf_resp is non-null.
        WFConfigStorage.WF_JWT_TOKEN.set(response.data?.wf_resp!!.token)
        WFConfigStorage.WF_MOBILE_CONFIG.set(response.data?.wf_resp!!.mobileconfig)
        WFConfigStorage.WF_ALLOW_DPM.set(response.data?.wf_resp!!.allow_config_mdm_settings)
        WFConfigStorage.TMMS_JWT_TOKEN.set(response.data?.tmms_token)
        WFConfigStorage.TMMS_BASE_ADDRESS.set(response.data?.tmms_server_base_address)
        return true
    }

    override suspend fun renewToken(): Boolean {
        val response = AuthApiFactory.createDefault().refreshTmmsToken(
            TokenOpRequest(
                device_id = PreferenceStore.getOrCreateXdrDeviceId(),
                tmms_token = WFConfigStorage.TMMS_JWT_TOKEN.getString(),
                wf_token = WFConfigStorage.WF_JWT_TOKEN.getString()
            )
        )

        // Only code 10000 counts as success; on any other code the stored tokens stay unchanged.
        if (response.code != 10000) {
            return false
        }

        // Only the TMMS token is replaced; the WF token sent in the request is kept as it is.
        WFConfigStorage.TMMS_JWT_TOKEN.set(response.data?.tmms_token)
        return true
    }

    override fun isServerEnabled(): Boolean {
        // The !! requires GlobalState.context to be set before this is called.
        return DalvavanServer.getInstance(GlobalState.context!!).isEnrolled
    }

    override suspend fun logout(): Boolean {
        // getDeviceId returns null when either token is blank, so this branch only clears local
        // storage, makes no network call and reports false.
        val deviceId = getDeviceId()
        if (deviceId == null) {
            // no auth tokens stored
            WFConfigStorage.WF_JWT_TOKEN.reset()
            WFConfigStorage.WF_MOBILE_CONFIG.reset()
            WFConfigStorage.TMMS_JWT_TOKEN.reset()
            WFConfigStorage.TMMS_BASE_ADDRESS.reset()
            WFConfigStorage.TMMS_AUTH_REGION_ADDRESS.reset()
            return false
        }
        // The upload reads the stored TMMS token and base address, so it must run before they are
        // reset; if it fails, logout stops with every token still stored.
        if (!LocalDataSyncManagerImpl.uploadNotificationToken(NotificationTokenSyncRequest(deviceId))) {
            // if notification token upload failed
            return false
        }

        // call logout api
        val response = AuthApiFactory.createDefault().logout(
            TokenOpRequest(
                device_id = PreferenceStore.getDeviceId(),
                tmms_token = WFConfigStorage.TMMS_JWT_TOKEN.getString(),
                wf_token = WFConfigStorage.WF_JWT_TOKEN.getString()
            )
        )

        // On failure the tokens are kept, and the same stored values would be sent again on a
        // later call.
        if (response.code != 10000) {
            // if logout api call failed
            return false
        }

        // clear the auth tokens
        WFConfigStorage.WF_JWT_TOKEN.reset()
        WFConfigStorage.WF_MOBILE_CONFIG.reset()
        WFConfigStorage.TMMS_JWT_TOKEN.reset()
        WFConfigStorage.TMMS_BASE_ADDRESS.reset()
        WFConfigStorage.TMMS_AUTH_REGION_ADDRESS.reset()
        return true
    }

    fun getDeviceId(): String? {
        if (!hasAuthTokens()) {
            return null
        }
        return PreferenceStore.getDeviceId()
    }

    /**
     * Values that are only whitespace count as missing, because each is trimmed before the check;
     * both tokens must be present.
     */
    fun hasAuthTokens(): Boolean {
        return WFConfigStorage.WF_JWT_TOKEN.getString().trim().isNotEmpty()
                && WFConfigStorage.TMMS_JWT_TOKEN.getString().trim().isNotEmpty()
    }

    private const val TAG = "AuthImpl"
}
