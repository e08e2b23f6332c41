package com.jalvabex.dashboard

import android.view.View

import com.jalvabex.Channel
import com.jalvabex.dashboard.ui.DashTheme

/** A live widget in a custom layout: its view, live-value setter, and skin re-skinner. */
class CustomWidget(
    val cell:       CustomCell,
    val channel:    Channel,
    val theme:      DashTheme,
    val view:       View,
    val show:       (Double) -> Unit,                  // set live numeric value
    val applyTheme: (DashTheme) -> Unit,               // re-skin with another theme
    val setCold:    (Boolean) -> Unit = {},            // toggle the cold state
)
