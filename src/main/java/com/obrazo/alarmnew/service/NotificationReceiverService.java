/*
 * Notification listener that overrides no callbacks, with lint's abstract-override check
 * suppressed, targeting API 18.
 */
package com.obrazo.alarmnew.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.service.notification.NotificationListenerService;

@SuppressLint("OverrideAbstract")
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationReceiverService extends NotificationListenerService {
}
