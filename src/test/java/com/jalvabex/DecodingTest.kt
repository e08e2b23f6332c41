package com.jalvabex

import com.jalvabex.dashboard.Vin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

/** The decoding rules the live screens rest on: PIDs, VINs, Mode 06 and the probe's sorting. */
class DecodingTest {

    @Test
    fun pidsDecodeTheirDataBytes() {
        assertEquals(1726.0, Pids.RPM.decode(intArrayOf(26, 248)), 1e-9)
        assertEquals(-40.0, Pids.COOLANT.decode(intArrayOf(0)), 1e-9)
        assertEquals(12.345, Pids.VOLTAGE.decode(intArrayOf(48, 57)), 1e-9)
        assertEquals(100.0, Pids.LOAD.decode(intArrayOf(255)), 1e-9)
        assertEquals("010C", Pids.RPM.request)
    }

    @Test
    fun vinDecodesMakeAndYearOnlyForSeventeenCharacters() {
        // 10th character 'E' is 1984 or 2014; with 2024 as now, 2014 is the latest cycle.
        assertEquals(2014, Vin.yearOf("JA3AW86V0EU000001", 2024))
        // 'S' lands on 2025, one year ahead of 2024.
        assertEquals(2025, Vin.yearOf("JA3AW86V0SU000001", 2024))
        assertNull(Vin.yearOf("JA3AW86V0IU000001", 2024))
        assertNull(Vin.makeOf("JA3AW86V0EU00000"))
        val label = Vin.describe("ja3aw86v0eu000001", 2024)!!
        assertTrue(label, label.startsWith("2014 "))
        assertNull(Vin.describe("ZZZZZZZZZZZZZZZZZ", 2024))
    }

    @Test
    fun mode06FormatsByUnitAndPassesInclusively() {
        assertEquals("0.445 V", Mode06.format(0x0B, 445))
        // The maker's byte 128 + id takes the same unit.
        assertEquals("0.445 V", Mode06.format(0x8B, 445))
        assertEquals("300 ms", Mode06.format(0x11, 3))
        assertEquals("77", Mode06.format(0x7E, 77))
        assertEquals("O2 sensor — bank 2 sensor 1", Mode06.midName(0x05))
        assertTrue(MonitorTest(1, 1, 0x0B, 600, 300, 600).passed)
        assertFalse(MonitorTest(1, 1, 0x0B, 601, 300, 600).passed)
    }

    @Test
    fun probeSortsRepliesIntoLiveAndRefused() {
        val probe = JdmProbe({ cmd, _ ->
            when {
                cmd == "010C" -> "7E8 04 41 0C 1A F8"
                cmd == "2101" -> "7E8 03 7F 21 11"
                cmd.startsWith("22") -> throw IOException("silent")
                cmd.startsWith("AT") -> "OK"
                else -> "NO DATA"
            }
        }, {})
        probe.runBattery()
        assertEquals(listOf("010C"), probe.live.toList())
        assertEquals(listOf("2101"), probe.refused.toList())
        assertTrue(probe.entries.any { it.cmd == "22F40C" && it.reply.startsWith("(no reply") })
        // Something answered, so the search was not widened to the other ECUs.
        assertFalse(probe.entries.any { it.cmd == "ATSH7E1" })
        assertEquals(listOf("010C"), probe.samplingSet())
    }
}
