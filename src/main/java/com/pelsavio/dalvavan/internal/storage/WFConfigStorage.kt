package com.pelsavio.dalvavan.internal.storage

import kvstore.KeyValueStore

/**
 * The WF server's login answer and tokens, one stored value per entry (file "WFConfigStorage").
 */
enum class WFConfigStorage : KeyValueStore {
    WF_JWT_TOKEN,
    WF_MOBILE_CONFIG,
    WF_ALLOW_DPM,
    WF_STATUS_CODE,
    WF_STATUS_DESC,
    TMMS_JWT_TOKEN,
    TMMS_BASE_ADDRESS,
    TMMS_AUTH_REGION_ADDRESS,
    TMMS_MESSAGE,
    TMMS_ERROR_CODE,
}
