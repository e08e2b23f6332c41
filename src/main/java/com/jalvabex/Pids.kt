package com.jalvabex

/**
 * Standard Mode 01 PIDs we care about for the dash. Decode formulas follow
 * the public SAE J1979 / Wikipedia OBD-II PID tables.
 *
 * NOTE: these are standard formulas, not specifically verified against our
 * ECU's quirks.
 */
object Pids {

    /**
     * Big-endian 16-bit count in quarter-rpm steps. For example, A=26, B=248 gives 6904 / 4 = 1726
     * rpm.
     */
    val RPM = Pid("0C", "RPM", 2) { b -> (b[0] * 256 + b[1]) / 4.0 }
    val SPEED = Pid("0D", "Speed", 1) { b -> b[0].toDouble() }
    /**
     * A 40° offset: A=0 means -40, A=255 means 215.
     */
    val COOLANT = Pid("05", "Coolant temp", 1) { b -> (b[0] - 40).toDouble() }
    /**
     * A maps onto 0–100 %, so A=255 gives 100 and A=128 about 50.2.
     */
    val LOAD = Pid("04", "Engine load", 1) { b -> b[0] * 100.0 / 255.0 }
    // TODO: MUST CONFIRM ON THE CAR (PIDs below) — all standard J1979 formulas;
    // this ECU/protocol has not been verified against any of them yet.
    val THROTTLE = Pid("11", "Throttle", 1) { b -> b[0] * 100.0 / 255.0 }
    val REL_THROTTLE = Pid("45", "Relative throttle", 1) { b -> b[0] * 100.0 / 255.0 }
    val PEDAL = Pid("49", "Accelerator pedal", 1) { b -> b[0] * 100.0 / 255.0 }
    val INTAKE = Pid("0F", "Intake air temp", 1) { b -> (b[0] - 40).toDouble() }
    val FUEL = Pid("2F", "Fuel level", 1) { b -> b[0] * 100.0 / 255.0 }
    /**
     * Millivolts. For example, A=48, B=57 gives 12345 / 1000 = 12.345 V.
     */
    val VOLTAGE = Pid("42", "Module voltage", 2) { b -> (b[0] * 256 + b[1]) / 1000.0 }
    val MAP = Pid("0B", "Manifold pressure", 1) { b -> b[0].toDouble() }
    val BARO = Pid("33", "Barometric pressure", 1) { b -> b[0].toDouble() }
    val MAF = Pid("10", "MAF air flow", 2) { b -> (b[0] * 256 + b[1]) / 100.0 }
    /**
     * Half-degree steps centred on A=128, which gives 0°. A=0 gives -64.
     */
    val TIMING = Pid("0E", "Timing advance", 1) { b -> b[0] / 2.0 - 64.0 }
    val AMBIENT = Pid("46", "Ambient air temp", 1) { b -> (b[0] - 40).toDouble() }

    // Mode 01 PID A4: the gear the transmission reports for itself. Returns
    // -1 when bit 0 of A is clear (gear not reported), otherwise the low
    // nibble of B.
    val ACTUAL_GEAR = Pid("A4", "Actual gear", 4) { b ->
        when {
            (b[0] and 0x1) == 0x0 -> -1.0
            else -> (b[1] and 0xF).toDouble()
        }
    }

    // Short/long term fuel trim (%, >0 means the ECU is adding fuel because
    // it's running lean).
    val STFT1 = Pid("06", "Short term fuel trim B1", 1) { b -> (b[0] - 128.0) * 100.0 / 128.0 }
    /**
     * Centred on A=128 as 0 %. A=0 gives -100 and A=255 gives about 99.2.
     */
    val LTFT1 = Pid("07", "Long term fuel trim B1", 1) { b -> (b[0] - 128.0) * 100.0 / 128.0 }
    // Bank 2's trims.
    val STFT2 = Pid("08", "Short term fuel trim B2", 1) { b -> (b[0] - 128.0) * 100.0 / 128.0 }
    val LTFT2 = Pid("09", "Long term fuel trim B2", 1) { b -> (b[0] - 128.0) * 100.0 / 128.0 }

    val OIL_TEMP = Pid("5C", "Engine oil temp", 1) { b -> (b[0] - 40).toDouble() }
    /**
     * Twentieths. For example, a count of 100 gives 5.0.
     */
    val FUEL_RATE = Pid("5E", "Engine fuel rate", 2) { b -> (b[0] * 256 + b[1]) / 20.0 }

    // Standard pressures. 0A = fuel pressure (kPa = 3×A); 23 = rail pressure
    // (two bytes / 100).
    val FUEL_PRESS = Pid("0A", "Fuel pressure", 1) { b -> b[0] * 3.0 }
    val RAIL = Pid("23", "Fuel rail pressure", 2) { b -> (b[0] * 256 + b[1]) / 100.0 }

    // Relative and absolute variants of the fuel rail pressure.
    val RAIL_REL = Pid("22", "Fuel rail pressure (rel)", 2) { b -> (b[0] * 256 + b[1]) * 0.079 }
    /**
     * Tens of the 16-bit count, so a count of 5 gives 50.
     */
    val RAIL_ABS = Pid("59", "Fuel rail pressure (abs)", 2) { b -> (b[0] * 256 + b[1]) * 10.0 }

    // Torque. 62 is actual engine torque as a percentage (A - 125), 63 is
    // the reference torque.
    val TORQUE_PCT = Pid("62", "Actual engine torque", 1) { b -> (b[0] - 125.0) }
    /**
     * Plain unsigned 16-bit value, with a maximum of 65535.
     */
    val TORQUE_REF = Pid("63", "Reference torque", 2) { b -> (b[0] * 256 + b[1]).toDouble() }

    // Derived value, not a real PID; it has no request code and is not in ALL.
    val GEAR = Pid("", "Gear", 0) { 0.0 }

    /**
     * GEAR stays out, since its empty code would make request a bare "01".
     */
    val ALL: List<Pid> = listOf(
        RPM, SPEED, COOLANT, LOAD,
        THROTTLE, REL_THROTTLE, PEDAL, INTAKE, FUEL, VOLTAGE, MAP, BARO, MAF,
        TIMING, AMBIENT, ACTUAL_GEAR, STFT1, LTFT1, OIL_TEMP, FUEL_RATE,
        FUEL_PRESS, RAIL, RAIL_REL, RAIL_ABS, TORQUE_PCT, TORQUE_REF
    )
}
