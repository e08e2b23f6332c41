package com.jalvabex.dashboard

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return

        // This must be the same preferences file that the activities read as "settings".
        val prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
        if (!prefs.getBoolean("auto_start", false)) return

        val address = prefs.getString("adapter_address", "") ?: ""

        // Reconnect straight to the dashboard only when an adapter is saved
        // and the app is unlocked; otherwise open the main screen.
        val next = if (address.isNotBlank() && Registration.isUnlocked(prefs)) {
            Intent(context, DashboardActivity::class.java)
                .putExtra("address", address)
                .putExtra("ble", prefs.getBoolean("adapter_ble", false))
                .putExtra("name", prefs.getString("adapter_name", address))
        } else {
            Intent(context, MainActivity::class.java)
        }
        // A receiver has no activity task, and Android requires NEW_TASK to start an activity from
        // it.
        context.startActivity(next.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
