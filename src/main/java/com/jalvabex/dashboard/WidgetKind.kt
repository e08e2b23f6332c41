package com.jalvabex.dashboard

/**
 * Widget visual style. Each style has a stable [id] for storage and a
 * user-facing [label]; unknown ids fall back to [NUMBER].
 */
enum class WidgetKind(val id: String, val label: String) {
    DIAL("dial", "Dial"),
    RING("ring", "Ring"),
    DEEP("deep", "Deep dial"),
    HALF("half", "Half dial"),
    BAR("bar", "Bar"),
    MINI("mini", "Mini bar"),
    NUMBER("number", "Readout");

    companion object {
        /**
         * A null or unmatched id resolves to NUMBER rather than failing.
         */
        fun byId(id: String?): WidgetKind = entries.firstOrNull { it.id == id } ?: NUMBER
    }
}
