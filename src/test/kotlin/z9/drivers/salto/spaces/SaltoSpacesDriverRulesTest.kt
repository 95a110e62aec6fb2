package z9.drivers.salto.spaces

import java.io.File
import java.time.LocalDateTime
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.joda.time.DateTime
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import z9.drivers.salto.ship.om.ExtDoorIdList
import z9.drivers.salto.ship.om.OnlineDoorActionParams
import z9.drivers.salto.ship.om.SaltoDbAuditTrailEvent
import z9.drivers.salto.ship.om.SaltoDbMembershipDoorZone
import z9.drivers.salto.ship.om.SaltoDbMembershipListDoorZone
import z9.drivers.salto.ship.om.SaltoDbZone
import z9.example.SaltoSpacesExampleHost
import z9.example.SaltoSpacesExampleHost.inSession
import z9.om.credholder.CredHolder
import z9.om.dev.state.DoorLocalState
import z9.om.dev.types.Controller
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode

class SaltoSpacesDriverRulesTest {
    @Test
    fun `audit operations map to event codes, and events are attributed to doors and cred holders`() {
        DriverFixture().use { f ->
            val holderUnid = inSession(f.db) { s -> CredHolder().apply { idNum = "U-7"; account = f.account }.also { s.save(it) }.unid }
            // With "UTC" as the first argument, the fixed local event time comes back unchanged as
            // a UTC hwDate, as the operation 17 assertion expects.
            val d2s = Domain2SaltoShip("UTC", "")
            // Builds audit event 9 at a fixed time, not an exit, with the given operation, door
            // and subject. It converts the event in a session against the fixture's controller and
            // returns the built Evt. The !! means every case here must produce a builder.
            fun evt(op: Int?, door: String? = "D-100", subjectType: Int? = null, subject: String? = null) = inSession(f.db) { s ->
                d2s.toEvtBuilder(SaltoDbAuditTrailEvent(9, LocalDateTime.of(2026, 1, 2, 3, 4), op, false, door, subjectType, subject),
                    s, s.get(Controller::class.java, f.controllerUnid), EvtAccountRef(f.account))!!.evt
            }
            // A missing operation and operation 26 must both map to an access grant.
            assertEquals("DOOR_ACCESS_GRANTED", evt(null).evtCode)
            assertEquals("DOOR_ACCESS_GRANTED", evt(26).evtCode)
            // Operation 92 becomes an external denial, with the operation number and its text as
            // the external sub-code.
            evt(92).let { assertEquals(listOf("DOOR_ACCESS_DENIED__EXTERNAL", "92", "Opening not allowed: no authorization"),
                listOf(it.evtCode, it.externalSubCodeId, it.externalSubCodeText)) }
            assertEquals("DOOR_HELD", evt(62).evtCode)
            // Operations without an event code of their own fall back to EXTERNAL. Operation 37
            // still carries a text, while 130 has none.
            evt(37).let { assertEquals("EXTERNAL" to "Key inserted (energy saving device)", it.evtCode to it.externalEvtCodeText) }
            evt(130).let { assertEquals("EXTERNAL" to null, it.evtCode to it.externalEvtCodeText) }
            assertEquals(DateTime(2026, 1, 2, 3, 4, org.joda.time.DateTimeZone.UTC).toDate(), evt(17).hwDate)

            // Subject type 0 with a known idNum resolves to the stored holder. Door D-100 resolves
            // to the device named Main entrance.
            evt(17, subjectType = 0, subject = "U-7").let {
                assertEquals(holderUnid, it.evtCredHolderRef.unid)
                assertEquals("Main entrance", it.evtDevRef.name)
                assertEquals(f.controllerUnid, it.evtControllerRef.unid)
            }
            // An unknown door and subject still give an event. The device ref keeps the external
            // door id as its name with no unid, the holder ref keeps only the idNum, and the
            // controller ref is still set.
            evt(17, door = "X-9", subjectType = 0, subject = "U-8").let {
                assertEquals(Triple("X-9", null, "U-8"), Triple(it.evtDevRef.name, it.evtDevRef.unid, it.evtCredHolderRef.idNum))
                assertNull(it.evtCredHolderRef.unid)
                assertEquals(f.controllerUnid, it.evtControllerRef.unid)
            }
            // Subject type 2 puts the subject into the holder ref's name. Subject type 1 gives no
            // holder ref at all.
            assertEquals("card 1", evt(17, subjectType = 2, subject = "card 1").evtCredHolderRef.name)
            assertNull(evt(17, subjectType = 1, subject = "admin").evtCredHolderRef)
        }
    }

    @Test
    fun `door statuses and audit operations give door-local states`() {
        // The cases below show the following results. (0, 4, null) gives UNLOCKED with the
        // emergency-unlocked event. (null, 5, LOCKED) still gives a LOCKED delta even though the
        // current state is already LOCKED. (1, 3, UNLOCKED) gives ACCESS_CONTROLLED. The last
        // three calls give no delta.
        assertEquals(DoorLocalState.UNLOCKED to EvtCode.DOOR_MODE_EMERGENCY_STATIC_STATE_UNLOCKED.name,
            toDoorLocalStateDelta(0, 4, null)!!.let { it.doorLocalState to it.evtBuilder!!.evt.evtCode })
        assertEquals(DoorLocalState.LOCKED, toDoorLocalStateDelta(null, 5, DoorLocalState.LOCKED)!!.doorLocalState)
        assertEquals(DoorLocalState.ACCESS_CONTROLLED, toDoorLocalStateDelta(1, 3, DoorLocalState.UNLOCKED)!!.doorLocalState)
        assertNull(toDoorLocalStateDelta(1, 1, DoorLocalState.ACCESS_CONTROLLED))
        assertNull(toDoorLocalStateDelta(0, 1, DoorLocalState.LOCKED))
        assertNull(toDoorLocalStateDelta(1, 6, DoorLocalState.LOCKED))

        // Operations 56 to 59 map in order to UNLOCKED, ACCESS_CONTROLLED, LOCKED and
        // ACCESS_CONTROLLED. Operation 28, the one a door open produces, maps to no state.
        assertEquals(listOf(DoorLocalState.UNLOCKED, DoorLocalState.ACCESS_CONTROLLED, DoorLocalState.LOCKED, DoorLocalState.ACCESS_CONTROLLED, null),
            listOf(56, 57, 58, 59, 28).map { auditOperationToDoorLocalState(it) })

        val now = DateTime(2026, 6, 1, 12, 0)
        // An event within 60000 ms of now on either side is current, and exactly 60000 still
        // counts. One millisecond more, or a null time, is not current.
        assertTrue(isCurrentForDoorState(now.minus(60_000), now, 60_000))
        assertTrue(isCurrentForDoorState(now.plus(60_000), now, 60_000))
        assertFalse(isCurrentForDoorState(now.minus(60_001), now, 60_000))
        assertFalse(isCurrentForDoorState(null, now, 60_000))
    }

    @Test
    fun `polls skip duplicates and resume after the last stored event`() {
        DriverFixture().use { f ->
            f.driver.pollEvts(f.state)
            val stored = f.evts().size
            inSession(f.db) { s -> s.createQuery("update Evt e set e.externalId = null where e.externalId = '6'").executeUpdate() }
            (f.state.pollEvtsIterator as SaltoShipPollEvtsIterator).nextEventId = 0
            f.driver.pollEvts(f.state)
            assertEquals(stored + 1, f.evts().size, "only the event no longer stored comes again")

            // Opening D-100 makes the server append an audit event with the next id. Setting the
            // iterator to null makes the driver build a new one, which must start after the last
            // stored external id and so fetch only event 7.
            runBlocking { f.client.openOnlineDoors(OnlineDoorActionParams(extDoorIdList = ExtDoorIdList(listOf("D-100")))) }
            f.state.pollEvtsIterator = null
            f.driver.pollEvts(f.state)
            assertEquals(listOf("7"), f.evts().drop(stored + 1).map { it.externalId }, "resumes after the last stored event")
        }
    }

    @Test
    fun `a current emergency event changes the door-local state with its event`() {
        // The event time is the current UTC time without nanoseconds, so it falls inside the
        // current-event window. It is added as event 20, operation 58, on door D-101 in a
        // temporary copy of the site file.
        val now = LocalDateTime.now(ZoneOffset.UTC).withNano(0)
        val site = File.createTempFile("site", ".xml").apply {
            deleteOnExit()
            writeText(File("stubs/site.xml").readText().replace("</Site>",
                "<SaltoDBAuditTrailEvent><EventID>20</EventID><EventDateTime>$now</EventDateTime><Operation>58</Operation>" +
                        "<DoorID>D-101</DoorID></SaltoDBAuditTrailEvent></Site>"))
        }
        DriverFixture(site.path).use { f ->
            f.driver.pollEvts(f.state)
            val door = f.doors().first { it.externalId == "D-101" }
            // The current emergency event must set D-101 to LOCKED and be stored under the
            // emergency-locked code.
            assertEquals(DoorLocalState.LOCKED, SaltoSpacesExampleHost.states(f.db)[door.unid]!!.doorLocalState)
            assertEquals("DOOR_MODE_EMERGENCY_STATIC_STATE_LOCKED", f.evts().single { it.externalId == "20" }.evtCode)
        }
    }

    @Test
    fun `imports rename, re-member and delete stale zones and doors, but an empty answer deletes nothing`() {
        DriverFixture().use { f ->
            runBlocking {
                f.client.deleteDoor("D-103") // still a member of Z-1 when it goes
                f.client.deleteZone("Z-1")
                // Z-2 is replaced with a new name and the members D-101 and D-104.
                f.client.insertOrUpdateZone(SaltoDbZone("Z-2", "Offices east",
                    membershipListDoorZone = SaltoDbMembershipListDoorZone(listOf(SaltoDbMembershipDoorZone("D-101"), SaltoDbMembershipDoorZone("D-104")))))
            }
            // One periodic sync must drop door D-103 and zone Z-1, and must rename Z-2 and reset
            // its members. zones() maps each zone's external id to its name and member set.
            f.driver.periodicSync(f.state)
            assertEquals(listOf("D-100", "D-101", "D-102", "D-104"), f.doors().map { it.externalId })
            assertEquals(mapOf("Z-2" to ("Offices east" to setOf("D-101", "D-104"))), f.zones())

            // After this block the server answers with empty door and zone lists. The sync must
            // then delete nothing, keeping the 4 doors and zone Z-2.
            runBlocking {
                listOf("D-100", "D-101", "D-102", "D-104").forEach { f.client.deleteDoor(it) }
                f.client.deleteZone("Z-2")
            }
            f.driver.periodicSync(f.state)
            assertEquals(4, f.doors().size)
            assertEquals(setOf("Z-2"), f.zones().keys)
        }
    }
}
