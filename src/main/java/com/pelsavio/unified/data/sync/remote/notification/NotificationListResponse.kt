package com.pelsavio.unified.data.sync.remote.notification

import com.pelsavio.unified.data.CommonResponse

/**
 * Paging fields; nextLink is null when no further page is given.
 */
data class NotificationListResponse(
    //push totalCount。
    val totalCount: Int,
    //push count for current index
    val count: Int,
    //current index
    val firstIndex: Int,
    //next Link for next page
    val nextLink: String?,
    //notification list
    val notificationList: List<NotificationDetail>
) : CommonResponse()
