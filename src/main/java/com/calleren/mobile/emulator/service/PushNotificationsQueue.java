package com.calleren.mobile.emulator.service;

import java.util.List;

/**
 * The push service's answer to one pull.
 */
public class PushNotificationsQueue {

    private int count;
    private List<PushNotification> notifications;

    public int getCount() {
        return count;
    }

    public List<PushNotification> getNotifications() {
        return notifications;
    }
}
