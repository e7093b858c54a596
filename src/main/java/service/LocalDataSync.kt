package service

import com.pelsavio.unified.data.sync.local.notification.NotificationTokenSyncRequest

/** Sends this device's local data (the push token) to the product's server. */
interface LocalDataSync {
    suspend fun uploadNotificationToken(request: NotificationTokenSyncRequest): Boolean
}
