package com.pelsavio.unified.data.sync.remote.notification

/**
 * Only title is required; the other fields may be null in a response.
 */
data class NotificationDetail(
    //push title
    val title: String,
    //push subTitle
    val subTitle: String?,
    //push content
    val content: String?,
    //jump link
    val jumpLink: String?,
    //readed state by true/false
    val isReaded: Boolean?
)
