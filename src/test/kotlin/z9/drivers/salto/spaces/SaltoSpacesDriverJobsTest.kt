package z9.drivers.salto.spaces

import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.db.SessionHolder
import z9.drivers.salto.ship.om.SaltoDbAuditTrailReadParams
import z9.drivers.salto.ship.transport.SaltoShipTransportException
import z9.example.SaltoSpacesExampleHost
import z9.example.SaltoSpacesExampleHost.inSession
import z9.license.LicenseException
import z9.om.Node
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DoorLocalState
import z9.om.dev.state.TamperState
import z9.om.dev.types.Controller
import z9.platform.salto.spaces.DevCreationTemplateData_SALTO_SPACES
import z9.platform.salto.spaces.SaltoSpacesDevPlatformInfoHolder

class SaltoSpacesDriverJobsTest {
    @Test
    fun `the platform finds SALTO Spaces, and its controller template stays behind the licence`() {
        val info = SaltoSpacesDevPlatformInfoHolder().instance
        assertEquals(DevPlatform.SALTO_SPACES, info.devPlatform)
        assertEquals(setOf(DevCreationTemplateType.IO_CONTROLLER_SALTO_SPACES_INTEGRATION, DevCreationTemplateType.DOOR_SALTO_SPACES),
            info.templateFactories.keys)
        // The template factory is created outside the fixture, but its data is generated inside a
        // fixture session, because generateData needs a session and the fixture's account.
        val factory = info.createTemplateFactory(DevCreationTemplateType.IO_CONTROLLER_SALTO_SPACES_INTEGRATION)
        assertTrue(factory is DevCreationTemplateData_SALTO_SPACES.Factory)
        DriverFixture().use { f ->
            inSession(f.db) { session ->
                fun generate(type: DevCreationTemplateType) = factory
                    .createTemplateData(1L, "en", factory.createDevCreationTemplateParams(type), emptyList())
                    .generateData(session, Node(), Controller(), f.account)
                // The three template types fail three different ways: the controller template hits
                // the licence check, the door template is not supported, and a type from another
                // platform is rejected as an argument.
                assertThrows<LicenseException> { generate(DevCreationTemplateType.IO_CONTROLLER_SALTO_SPACES_INTEGRATION) }
                assertThrows<UnsupportedOperationException> { generate(DevCreationTemplateType.DOOR_SALTO_SPACES) }
                assertThrows<IllegalArgumentException> { generate(DevCreationTemplateType.IO_CONTROLLER_OTHER) }
            }
        }
    }

    @Test
    fun `a controller connects and reports online, or offline with its reason`() {
        // These vars are filled by the moreControllers lambda, which runs while the fixture is
        // built, before the use block reads them.
        var noAddress = 0
        var wrongPassword = 0
        DriverFixture(moreControllers = { session, account, port ->
            noAddress = SaltoSpacesExampleHost.storeController(session, "no address", account, null, null).unid
            wrongPassword = SaltoSpacesExampleHost.storeController(session, "wrong password", account, "localhost", port, "wrong").unid
        }).use { f ->
            val states = SaltoSpacesExampleHost.states(f.db)
            assertEquals(CommState.ONLINE, states[f.controllerUnid]!!.commState)
            assertEquals("SHIP", (f.state.ext as SaltoShipControllerStateExtension).getInfoResponse!!.protocolId)
            // A controller with no address goes offline with the NETWORK reason.
            assertEquals(CommState.OFFLINE to CommOfflineReason.NETWORK, states[noAddress]!!.let { it.commState to it.commOfflineReason })
            assertEquals(CommState.OFFLINE, states[wrongPassword]!!.commState)
            // The refusal is kept on the controller's state. The cast requires it to be the
            // transport exception carrying HTTP 401.
            val refused = f.driver.controllerStates.first { it.controllerUnid == wrongPassword }.lastConnectFailure
            assertEquals(401, (refused as SaltoShipTransportException).statusCode)
            // One event per controller, in the order they were stored: the fixture's controller
            // first, then the two extra ones.
            assertEquals(listOf("CONTROLLER_ONLINE", "CONTROLLER_OFFLINE", "CONTROLLER_OFFLINE"), f.evts().map { it.evtCode })
        }
    }

    @Test
    fun `doors and zones are imported under the controller`() {
        DriverFixture().use { f ->
            val doors = f.doors()
            assertEquals(listOf("D-100" to "Main entrance", "D-101" to "Office 1", "D-102" to "Server room", "D-103" to "Lobby",
                "D-104" to "Storage"), doors.map { it.externalId to it.name })
            // Every imported door must hang under the fixture controller and carry the SALTO
            // Spaces platform.
            assertTrue(doors.all { it.physicalParent.unid == f.controllerUnid && it.devPlatform == DevPlatform.SALTO_SPACES })
            // Zones may overlap: D-100 is a member of both Z-1 and Z-2.
            assertEquals(mapOf("Z-1" to ("Ground floor" to setOf("D-100", "D-103")), "Z-2" to ("Offices" to setOf("D-100", "D-101", "D-102"))),
                f.zones())
        }
    }

    @Test
    fun `door statuses become comm, battery, tamper and door-local states`() {
        DriverFixture().use { f ->
            f.driver.pollDevState(f.state)
            val states = SaltoSpacesExampleHost.states(f.db)
            // associate keeps door order, so the lists below line up with D-100 to D-104. D-104 is
            // the offline door, with a null battery state.
            val byDoor = f.doors().associate { it.externalId to states[it.unid] }
            assertEquals(listOf(CommState.ONLINE, CommState.ONLINE, CommState.ONLINE, CommState.ONLINE, CommState.OFFLINE),
                byDoor.values.map { it!!.commState })
            assertEquals(listOf(BatteryState.BATTERY_OK, BatteryState.BATTERY_LOW, BatteryState.BATTERY_CRITICAL, BatteryState.BATTERY_OK, null),
                byDoor.values.map { it!!.batteryState })
            assertEquals(TamperState.TAMPER, byDoor["D-102"]!!.tamperState)
            assertEquals(DoorLocalState.UNLOCKED, byDoor["D-103"]!!.doorLocalState)
            // The Lobby door, D-103, must also produce an emergency-unlocked event, matching its
            // UNLOCKED local state.
            assertTrue(f.evts().any { it.evtCode == "DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED" && it.evtDevRef.name == "Lobby" })
        }
    }

    @Test
    fun `a momentary unlock reaches SALTO and comes back in the audit trail with the others`() {
        DriverFixture().use { f ->
            val door = f.doors().first { it.externalId == "D-101" }
            inSession(f.db) { session -> f.driver.doorMomentaryUnlock_singleDev(SessionHolder(session), door, null) }
            val trail = runBlocking { f.client.readAuditTrail(SaltoDbAuditTrailReadParams(maxCount = 100)) }.events
            assertEquals(28 to "D-101", trail.last().let { it.operation to it.doorId })
            // Only the in-memory copy's externalId is changed, never saved. The driver is thus
            // asked to unlock an id SALTO does not know, which must end in an
            // IllegalStateException.
            val gone = f.doors().first { it.externalId == "D-104" }.apply { externalId = "D-999" }
            assertThrows<IllegalStateException> {
                inSession(f.db) { session -> f.driver.doorMomentaryUnlock_singleDev(SessionHolder(session), gone, null) }
            }

            f.driver.pollEvts(f.state)
            // Keeps only events that carry an externalId.
            val evts = f.evts().filter { it.externalId != null }
            // The expected list ends with MOMENTARY_UNLOCK, which must point at Office 1 (D-101)
            // and carry a controller reference.
            assertEquals(listOf("DOOR_ACCESS_GRANTED", "DOOR_ACCESS_DENIED__EXTERNAL", "DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED",
                "DOOR_LOCAL_ACCESS_CONTROLLED", "EXTERNAL", "DOOR_HELD", "MOMENTARY_UNLOCK"), evts.map { it.evtCode })
            assertEquals("Office 1", evts.last().evtDevRef.name)
            assertNotNull(evts.last().evtControllerRef)
        }
    }
}
