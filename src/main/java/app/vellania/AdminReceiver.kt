package app.vellania

import android.app.admin.DeviceAdminReceiver

/** Device admin of the app; as device owner it lets Lockdown set its policies. */
class AdminReceiver : DeviceAdminReceiver()
