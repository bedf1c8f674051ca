package com.jallenex.appslock;

import android.app.admin.DeviceAdminReceiver;

/**
 * Device admin receiver: while active, the app can't be uninstalled.
 */
public class AR extends DeviceAdminReceiver {
}
