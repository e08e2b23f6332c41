package com.jalvabex

/** A diagnostic trouble code decoded from raw OBD bytes. */
class Dtc(
    val code: String,
    val kind: Kind,
    /** Optional module tag. */
    val source: String? = null,
) {
    enum class Kind(val label: String) {
        STORED("Stored"),
        PENDING("Pending"),
        PERMANENT("Permanent"),
    }

    /**
     * Looked up on every access, not stored.
     */
    val description: String get() = DtcCatalog.describe(code)

    /**
     * Example: hi 0x01, lo 0x33 gives "P0133"; hi 0xC1 gives "U0133".
     */
    companion object {
        /**
         * Decode one DTC from its two mode-03/07/0A bytes.
         * High two bits of [hi] pick the letter; the rest are four digits.
         */
        fun decode(hi: Int, lo: Int): String =
            "%c%d%X%X%X".format(
                "PCBU"[(hi shr 6) and 0x03],
                (hi shr 4) and 0x03,
                hi and 0x0F,
                (lo shr 4) and 0x0F,
                lo and 0x0F,
            )
    }
}
