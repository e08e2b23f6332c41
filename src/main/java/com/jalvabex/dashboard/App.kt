package com.jalvabex.dashboard

import android.app.Application
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Process-wide setup. Its one job here is leaving a trail when something dies.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // The earlier handler is kept so the usual crash handling still runs after the log is
        // written.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            try {
                // Overwrites, so only the most recent crash is kept.
                File(filesDir, CRASH_FILE).writeText(
                    buildString {
                        append(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date()))
                        append("  ·  v1.96  ·  thread ${thread.name}\n\n")
                        append(Log.getStackTraceString(error))
                    }
                )
            } catch (_: Exception) {
                // Writing the crash log must never itself become the crash.
            }
            // When no handler was set before, nothing further happens here.
            previous?.uncaughtException(thread, error)
        }
    }

    companion object {
        const val CRASH_FILE = "last-crash.txt"
    }
}
