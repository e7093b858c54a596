/*
 * Receives Firebase Cloud Messaging callbacks. New tokens are stored in PreferenceStore and passed
 * on with incoming messages to AppSettings.sFcmHandler. The send and deletion callbacks only log.
 */
package com.pelsavio.entsecurity.common.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelsavio.android.base.util.Log;

import com.pelsavio.unified.helpers.PreferenceStore;

import agent.core.AppSettings;

public class FcmService extends FirebaseMessagingService
{
  
  @Override
  public void onNewToken(String str)
  {
    Log.debug("FcmService", "FCM onNewToken: " + str);
    // Storing the token first means JobScheduleService.runJob sees a non-empty token and skips its
    // own fetch.
    PreferenceStore.setFcmToken(str);
    AppSettings.sFcmHandler.onNewToken(str);
  }
  
  @Override
  public void onMessageSent(String str)
  {
    Log.debug("FcmService", "FCM onMessageSent: " + str);
  }
  
  @Override
  public void onSendError(String str, Exception e)
  {
    Log.error("FcmService", "FCM onSendError: " + str + ", error: " + e);
  }
  
  @Override
  public void onMessageReceived(RemoteMessage message)
  {
    AppSettings.sFcmHandler.handleMessage(message);
  }
  
  @Override
  public void onDeletedMessages()
  {
    Log.debug("FcmService", "FCM onDeletedMessages");
  }
  
}
