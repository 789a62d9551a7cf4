package it.rendaren.screenwakeup;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device-admin component whose force-lock policy (res/xml/admin.xml) lets the app call
 * lockNow().
 */
public class AdminReceiver extends DeviceAdminReceiver {
}
