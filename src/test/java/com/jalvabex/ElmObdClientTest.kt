/*
 * Drives ElmObdClient against two kinds of adapter: an inline fake that maps each command to a
 * fixed reply, and an Elm327StandIn session over a SimulatedCar. The tests cover the handshake, a
 * full scan of two ECUs, batch and single PID reads, the audition that narrows requests to one
 * ECU, the SID 21 fallback and a silent link ending in a timeout.
 */
package com.jalvabex

import com.jalvabex.stubs.Elm327StandIn
import com.jalvabex.stubs.SimulatedCar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException

/** How the client reads the adapter's replies: framing, senders, silence and SID 21. */
class ElmObdClientTest {

    /** A link straight to an adapter that answers each command with [answer]'s text. */
    private class Link(private val answer: (String) -> String?) : ObdTransport {
        /**
         * The client sets onData, and send answers through it before returning, so each reply
         * arrives synchronously.
         */
        override var onData: ((ByteArray) -> Unit)? = null
        override var onDisconnected: ((String) -> Unit)? = null
        override val description = "direct"
        override fun connect() {}
        override fun send(bytes: ByteArray) {
            // A reply gets the adapter's CR CR and > prompt appended; a null answer sends nothing,
            // leaving the client waiting.
            answer(String(bytes).trim())?.let { onData?.invoke("$it\r\r>".toByteArray()) }
        }
        override fun close() {}
    }

    private fun standIn(car: SimulatedCar): ElmObdClient {
        // lateinit because the link and the session refer to each other: the link feeds elm, and
        // elm's output goes to link.onData, which the client sets.
        lateinit var elm: Elm327StandIn
        val link = object : ObdTransport {
            override var onData: ((ByteArray) -> Unit)? = null
            override var onDisconnected: ((String) -> Unit)? = null
            override val description = "direct"
            override fun connect() {}
            override fun send(bytes: ByteArray) = elm.feed(bytes)
            override fun close() = elm.close()
        }
        elm = Elm327StandIn(car) { link.onData?.invoke(it) }
        // The handshake runs before the client is returned, so adapterId and protocolName are
        // already filled when a test checks them.
        return ElmObdClient(link).apply { initialize() }
    }

    @Test
    fun fullScanReadsBothEcus() {
        val car = SimulatedCar()
        car.engine.stored += "P0301"
        car.engine.pending += "P0455"
        car.engine.permanent += "P0301"
        car.transmission.stored += "P0741"
        val client = standIn(car)
        assertEquals("ELM327 v1.5", client.adapterId)
        assertEquals("ISO 15765-4 (CAN 11/500)", client.protocolName)

        val r = VehicleScanner(client).run(ScanReport()) {}
        assertTrue(r.milOn)
        assertEquals(2, r.reportedCount)
        // The VIN and calibration id come in multi-frame answers.
        assertEquals(car.vin, r.vin)
        assertEquals("RGB-CAL-0042", r.calibrationId)
        // Stored codes from both ECUs come before the pending one, each tagged with the ECU that
        // sent it.
        assertEquals(
            listOf("P0301 STORED the engine ECU (7E8)", "P0741 STORED the transmission (7E9)", "P0455 PENDING the engine ECU (7E8)"),
            r.codes.map { "${it.code} ${it.kind} ${it.source}" },
        )
        assertEquals("P0301", r.freezeTrigger)
        assertEquals("RPM", r.freezeFrame.first().first)
        assertTrue("RPM" in r.liveChannels && "Fuel rail pressure (abs)" !in r.liveChannels)
        assertEquals(listOf("Evaporative system"), r.monitors.filter { !it.complete }.map { it.name })

        assertTrue(client.clearDtcs())
        assertEquals(emptyList<String>(), client.readDtcs("03"))
        // Permanent codes outlive a clear.
        assertEquals(listOf("P0301"), client.readDtcs("0A"))
    }

    @Test
    fun batchesThenListensToTheBestEcu() {
        val client = standIn(SimulatedCar())
        val pids = listOf(Pids.RPM, Pids.SPEED, Pids.COOLANT, Pids.LOAD, Pids.THROTTLE, Pids.MAP, Pids.INTAKE)
        assertEquals(pids.toSet(), client.readBatch(pids).keys)
        // Both ECUs answer a broadcast until the audition points the requests at the engine.
        assertEquals(2, client.command("010D").lines().size)
        client.auditionLiveSources()
        assertEquals(1, client.command("010D").lines().size)
        assertEquals(35.0, client.readPid(Pids.INTAKE)!!, 0.0)
        // NO DATA for a PID the car doesn't have.
        assertNull(client.readPid(Pids.RAIL_ABS))
        assertTrue(0x3C in client.supportedMids())
        // single() fails unless MID 0x3C yields exactly one test.
        assertEquals(2980, client.readMonitorTests(0x3C).single().value)
    }

    @Test
    fun sid21WhenModeO1StaysSilent() {
        val client = ElmObdClient(Link { cmd ->
            when {
                cmd == "ATZ" -> "ELM327 v2.1"
                cmd == "ATDP" -> "ISO 15765-4 (CAN 11/500)"
                cmd == "ATDPN" -> "6"
                cmd.startsWith("AT") -> "OK"
                // Headers off, a multi-frame answer: its length, then numbered frames.
                cmd == "2101" -> "00A\r0:61010ABC8A00\r1:16300000000000"
                // Mode 01 never connects, which leaves SID 21 as the only way in.
                cmd == "0100" -> "SEARCHING...\rUNABLE TO CONNECT"
                else -> "NO DATA"
            }
        })
        client.jdmSid21Allowed = true
        client.initialize()
        assertTrue(client.sid21)
        assertEquals(6, client.protocolNumber)
        // 0x0ABC is 2748, and 2748 / 4 gives 687.0 RPM.
        assertEquals(0x0ABC / 4.0, client.readPid(Pids.RPM)!!, 0.0)
        assertNull(client.readPid(Pids.SPEED))

        client.jdmSid21Allowed = false
        // With SID 21 not allowed and mode 01 unable to connect, initialize throws.
        assertThrows(IOException::class.java) { client.initialize() }
    }

    @Test
    fun silenceIsATimeout() {
        // The link never answers, so command can only end by its timeout.
        val client = ElmObdClient(Link { null })
        val t = System.currentTimeMillis()
        assertThrows(IOException::class.java) { client.command("ATI", 300) }
        // The timeout is 300 ms; the 2 s bound checks that the call does not hang far beyond it.
        assertTrue(System.currentTimeMillis() - t < 2000)
    }
}
