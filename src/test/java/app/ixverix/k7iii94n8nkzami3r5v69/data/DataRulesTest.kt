/*
 * Checks the plain data rules without any screen: reading and printing ISO dates, the compliance
 * blockers for a profile, CSV export of trips, and the driver fare against the platform fares.
 * Expiry dates are built relative to the day the test runs, so results do not drift with the
 * calendar.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DataRulesTest {
    private fun day(offset: Int): String {
        val c = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, offset) }
        return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(c.time)
    }

    @Test fun datesReadIsoForms() {
        // Blank text, free words and an impossible day such as 30 February must all give null
        // rather than a rolled-over date.
        assertNull(Dates.parseIso(""))
        assertNull(Dates.parseIso("next tuesday"))
        assertNull(Dates.parseIso("2026-02-30"))
        // Both strings name the same instant, since 02:00 at +02:00 is midnight UTC, so the parser
        // has to apply the offset rather than drop it.
        assertEquals(1767225600000L, Dates.parseIso("2026-01-01T00:00:00.000Z")!!.time)
        assertEquals(1767225600000L, Dates.parseIso("2026-01-01T02:00:00+02:00")!!.time)
        assertNotNull(Dates.parseIso("2026-01-01"))
        assertNotNull(Dates.parseIso(Dates.nowIso()))
        assertEquals("—", Dates.pretty(null))
    }

    @Test fun blockersNameEachMissingOrExpiredDocument() {
        // ctpExpiry of day(0) expires today and still raises no blocker, so an expiry on the
        // current day counts as valid.
        val ok = Vehicle(id = "v1", plate = "BT 1234", regoExpiry = day(30), ctpExpiry = day(0))
        val fine = Profile(accreditationNo = "L1", accreditationExpiry = day(365), vehicles = listOf(ok), activeVehicleId = "v1")
        assertEquals(emptyList<String>(), Compliance.blockers(fine))

        val noVehicle = fine.copy(vehicles = emptyList())
        assertEquals(listOf("Add a vehicle"), Compliance.blockers(noVehicle))

        // Four separate problems give four messages: a blank licence number, a licence that
        // expired yesterday, a blank vehicle licence expiry and insurance that expired ten days
        // ago.
        val stale = fine.copy(accreditationNo = "", accreditationExpiry = day(-1),
            vehicles = listOf(ok.copy(regoExpiry = "", ctpExpiry = day(-10))))
        val b = Compliance.blockers(stale)
        assertEquals(4, b.size)
        assertTrue(b.any { "licence number" in it })
        assertTrue(b.any { it.startsWith("Driving licence has expired") })
        assertTrue(b.any { it.startsWith("Vehicle licence") && "expiry" in it })
        assertTrue(b.any { it.startsWith("Vehicle insurance has expired") })
    }

    @Test fun csvQuotesOnlyWhatNeedsIt() {
        val text = Csv.trips(listOf(
            Trip(date = "2026-01-01", riderName = "Chikondi \"Chi\" Banda", pickup = "Area 47, Lilongwe",
                dropoff = "Airport", distanceKm = 12.34, durationMin = 20.0, fare = 9_500.0, vehiclePlate = "BT 1", payment = "mpesa"),
        ))
        // Only the rider (its inner quotes doubled) and the pickup (it holds a comma) are quoted.
        // The 12.34 km is written as 12.3, and the 20.0 minutes and the 9,500.0 fare lose their
        // decimals.
        val lines = text.trimEnd().lines()
        assertEquals("date,rider,pickup,dropoff,km,minutes,fare,vehicle,payment", lines[0])
        assertEquals("2026-01-01,\"Chikondi \"\"Chi\"\" Banda\",\"Area 47, Lilongwe\",Airport,12.3,20,9500,BT 1,mpesa", lines[1])
        assertEquals(2, lines.size)
    }

    @Test fun driverFareUndercutsTheCheaperPlatform() {
        // In the first case the driver's own rates give 5,000 + 900 × 10 = 14,000, which is above
        // the platform price, so the undercut is used. In the second, 100 × 10 = 1,000 falls below
        // it, and the 4,000 minimum lifts it. The platform rates come from AppConfig's defaults.
        val c = AppConfig()
        // Platform B is cheaper: 1300 + 650*10 + 90*20 = 9600; 12% below is 8448, rounded to 8400.
        assertEquals(8_400.0, Fare.driver(Rates(minFare = 0.0, flagfall = 5_000.0, perKm = 900.0, perMin = 0.0), c, 10.0, 20.0), 0.0)
        // The driver's own lower fare wins, and the minimum fare floors it.
        assertEquals(4_000.0, Fare.driver(Rates(minFare = 4_000.0, flagfall = 0.0, perKm = 100.0, perMin = 0.0), c, 10.0, 20.0), 0.0)
    }
}
