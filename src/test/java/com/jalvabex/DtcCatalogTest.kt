/*
 * Checks the trouble-code lookups. A catalogued code gets its definition, an uncatalogued one gets
 * a line built from the code itself, and advice exists only for codes the guide covers.
 */
package com.jalvabex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DtcCatalogTest {
    @Test
    fun knownCodeGetsDefinitionUnknownGetsStructuralLine() {
        assertTrue(DtcCatalog.isKnown("P0420"))
        assertEquals("Catalyst system efficiency below threshold (bank 1)", Dtc("P0420", Dtc.Kind.STORED).description)
        assertFalse(DtcCatalog.isKnown("P0399"))
        // The expected lines name the system from the leading letter and say generic or
        // manufacturer-specific. Some add a subsystem phrase, but P3000, C1234 and U0155 do not,
        // and each ends with the no-definition tail.
        assertEquals("Powertrain, generic code — ignition system or misfire (no definition on file)",
            DtcCatalog.describe("P0399"))
        assertEquals("Powertrain, manufacturer-specific code — computer and output circuits (no definition on file)",
            DtcCatalog.describe("P1610"))
        assertEquals("Powertrain, manufacturer-specific code (no definition on file)", DtcCatalog.describe("P3000"))
        assertEquals("Chassis, manufacturer-specific code (no definition on file)", DtcCatalog.describe("C1234"))
        assertEquals("Network, generic code (no definition on file)", DtcCatalog.describe("U0155"))
    }

    @Test
    fun adviceOnlyForGuidedCodes() {
        // The !! makes the test fail at once if P0301 has no advice.
        val misfire = DtcGuide.advice("P0301")!!
        assertEquals(DtcGuide.Urgency.HIGH, misfire.urgency)
        assertTrue(misfire.causes.isNotEmpty())
        // Catalogued but without guidance, and neither catalogued nor guided.
        assertNull(DtcGuide.advice("U0100"))
        assertNull(DtcGuide.advice("P1610"))
    }
}
