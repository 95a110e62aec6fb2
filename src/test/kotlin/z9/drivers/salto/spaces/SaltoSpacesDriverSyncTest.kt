/*
 * Tests how domain objects are converted and pushed to SALTO through driver.runSyncTaskElement.
 * Cred holders become users, roles become groups, holiday calendars become year calendars and
 * schedules become timezone tables. Each server test pushes or deletes through the helpers and
 * reads the result back from the local SHIP server through f.client. Two tests also call
 * Domain2SaltoShip directly, without a server, to check how access rows and timezone rows are
 * built. The last test also checks that timezone table ids come from a limited range in
 * SaltoSpacesDriverConfig and run out.
 */
package z9.drivers.salto.spaces

import java.sql.Time
import java.time.LocalDate
import java.util.Date
import java.util.EnumSet
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import z9.daemon.SaltoSpacesDriverConfig
import z9.drivers.UnconvertableDomainObjectException
import z9.drivers.apisync.ApiSyncTaskElement
import z9.drivers.apisync.SyncStateElement
import z9.drivers.salto.ship.om.SaltoDbGroupListReadParams
import z9.drivers.salto.ship.om.SaltoDbTimezoneTableListReadParams
import z9.drivers.salto.ship.om.SaltoDbUserListReadParams
import z9.example.SaltoSpacesExampleHost.binding
import z9.example.SaltoSpacesExampleHost.doorAccess
import z9.example.SaltoSpacesExampleHost.sched
import z9.example.SaltoSpacesExampleHost.storeCredHolder
import z9.example.SaltoSpacesExampleHost.storeHolCal
import z9.om.cred.priv.Role
import z9.om.credholder.CredHolder
import z9.om.dev.DevMod
import z9.om.dev.types.DevGroup
import z9.om.sched.SchedDay
import z9.om.sched.SchedElement
import z9.om.sync.SyncObjType

class SaltoSpacesDriverSyncTest {
    /**
     * Monday through Friday inclusive.
     */
    private val weekdays = EnumSet.range(SchedDay.MON, SchedDay.FRI)

    /**
     * Wraps the object in a sync element, runs it and returns the element, so callers can read the
     * syncUpdateSpec the driver set on it.
     */
    private fun DriverFixture.push(type: SyncObjType, unid: Int, obj: Any?) = ApiSyncTaskElement(type, unid, obj).also { driver.runSyncTaskElement(state, it) }
    /**
     * A delete carries only the remote tag in its SyncStateElement, with unid 0 and no object, so
     * the driver must find the SALTO row by the tag alone.
     */
    private fun DriverFixture.delete(type: SyncObjType, tag: String) =
        driver.runSyncTaskElement(state, ApiSyncTaskElement(type, 0, null, delete = true, syncStateElement = SyncStateElement(tag)))
    /**
     * Reads up to 100 users, keyed by external user id.
     */
    private fun DriverFixture.users() = runBlocking { client.readUserList(SaltoDbUserListReadParams(100)).users }.associateBy { it.extUserId }

    @Test
    fun `a cred holder becomes a SALTO user with doors, zones, groups, timezone tables and the calendar, and is deleted`() {
        DriverFixture().use { f ->
            val year = LocalDate.now().year
            // Stores a one-day holiday and pushes its element before the holder.
            val holCal = storeHolCal(f.db, f.controllerUnid, LocalDate.of(year, 7, 1) to 1)
            f.push(SyncObjType.HOL, holCal.elements[0].unid, holCal.elements[0])
            val office = sched(7, "Office", "08:00:00", "17:00:00", weekdays)
            val role = Role().apply { unid = 3 }
            // Ada gets three bindings: door D-100 under the Office schedule, zone Z-1 with no
            // schedule, and role 3.
            val ada = storeCredHolder(f.db, f.controllerUnid, "U-1", "Ada", binding(dev = f.door("D-100"), sched = office),
                binding(doorAccess(f.zone("Z-1") to null)), binding(role))
            // The remote tag of a cred holder must be its idNum.
            assertEquals("U-1", f.push(SyncObjType.CRED_HOLDER, ada.unid, ada).syncUpdateSpec!!.remoteTag)

            val user = f.users().getValue("U-1")
            assertEquals(100, user.calendarId)
            // The door row must use the timezone table made for Office, 501 here, which the last
            // assertion finds under that name. The zone without a schedule gets table 0. Role unid
            // 3 becomes group "z9-role:3".
            assertEquals(listOf("D-100" to 501), user.accessPermissionList_USERxDOOR!!.entries.map { it.extDoorId to it.timezoneTableId })
            assertEquals(listOf("Z-1" to 0), user.accessPermissionList_USERxZONE!!.entries.map { it.extZoneId to it.timezoneTableId })
            assertEquals(listOf("z9-role:3"), user.membershipList_USERxGROUP!!.entries.map { it.extGroupId })
            assertEquals(listOf(501 to "Office"), runBlocking { f.client.readTimezoneTableList(SaltoDbTimezoneTableListReadParams(10)) }
                .tables.map { it.timezoneTableId to it.name })

            f.delete(SyncObjType.CRED_HOLDER, "U-1")
            // The second delete finds no user and must still complete without throwing.
            f.delete(SyncObjType.CRED_HOLDER, "U-1")
            assertEquals(emptySet<String>(), f.users().keys)
            val nobody = storeCredHolder(f.db, f.controllerUnid, null, "Nobody")
            // A holder with no idNum cannot become a SALTO user, so the push throws.
            assertThrows<UnconvertableDomainObjectException> { f.push(SyncObjType.CRED_HOLDER, nobody.unid, nobody) }
        }
    }

    @Test
    fun `a role becomes a SALTO group with door and zone access, and is deleted`() {
        DriverFixture().use { f ->
            val weekend = sched(8, "Weekend", "10:00:00", "12:00:00", EnumSet.of(SchedDay.SAT))
            val role = Role().apply {
                unid = 4
                name = "Staff"
                // Door D-101 has no schedule, while zone Z-2 is bound to the Weekend schedule.
                privBindings.add(binding(doorAccess(f.door("D-101") to null, f.zone("Z-2") to weekend)))
            }
            f.push(SyncObjType.PRIV, role.unid, role)
            val group = runBlocking { f.client.readGroupList(SaltoDbGroupListReadParams(10)) }.groups.single()
            assertEquals("z9-role:4" to "Staff", group.extGroupId to group.name)
            // The door row gets table 0 and the zone row gets the table made for Weekend.
            assertEquals(listOf("D-101" to 0), group.accessPermissionListGroupDoor!!.entries.map { it.extDoorId to it.timezoneTableId })
            assertEquals(listOf("Z-2" to 501), group.accessPermissionListGroupZone!!.entries.map { it.extZoneId to it.timezoneTableId })

            f.delete(SyncObjType.PRIV, "z9-role:4")
            // A repeated group delete must also complete without throwing.
            f.delete(SyncObjType.PRIV, "z9-role:4")
            assertEquals(0, runBlocking { f.client.readGroupList(SaltoDbGroupListReadParams(10)) }.groups.size)
        }
    }

    @Test
    fun `the holiday calendar goes to SALTO with this year and next, and again when a holiday changes`() {
        val year = LocalDate.now().year
        // With calendarIdBase 7, the calendar is read back under id 7.
        DriverFixture(config = SaltoSpacesDriverConfig(calendarIdBase = 7)).use { f ->
            val holCal = storeHolCal(f.db, f.controllerUnid, LocalDate.of(year, 1, 30) to 3, LocalDate.of(year, 12, 31) to 2)
            f.push(SyncObjType.HOLCAL, holCal.unid, holCal)
            // For January, February and December of year y, returns the 1-based positions whose
            // entry in the space-separated month string is "3".
            fun holidays(y: Int) = runBlocking { f.client.readYearCalendar(7, y) }!!.let { yc ->
                listOf(yc.month1, yc.month2, yc.month12).map { m -> m!!.split(" ").withIndex().filter { it.value == "3" }.map { it.index + 1 } }
            }
            // The 3-day holiday covers January days 30 and 31 and February day 1. The 2-day one
            // spills into January day 1 of next year, so both years are written.
            assertEquals(listOf(listOf(30, 31), listOf(1), listOf(31)), holidays(year))
            assertEquals(listOf(listOf(1), emptyList(), emptyList<Int>()), holidays(year + 1))

            holCal.elements[0].numDays = 1
            // The shortened holiday is saved first. Pushing only the HOL element must then rewrite
            // the calendar, clearing January day 31 and February day 1.
            f.db.sessionFactory.openSession().use { s -> s.beginTransaction(); s.update(holCal.elements[0]); s.transaction.commit() }
            f.push(SyncObjType.HOL, holCal.elements[0].unid, holCal.elements[0])
            assertEquals(listOf(listOf(30), emptyList(), listOf(31)), holidays(year))
        }
    }

    @Test
    fun `access rows keep always over a schedule and the first schedule, zone groups stay one row, plain groups expand`() {
        DriverFixture().use { f ->
            val a = sched(1, "A", "08:00:00", "09:00:00", weekdays)
            val b = sched(2, "B", "10:00:00", "11:00:00", weekdays)
            val inner = DevGroup().apply { unid = 901; devMod = DevMod.DEV_GROUP; members.add(f.door("D-103")) }
            val outer = DevGroup().apply { unid = 902; devMod = DevMod.DEV_GROUP; members.addAll(listOf(f.door("D-102"), inner)) }
            // Inner now contains outer and outer contains inner, so expanding the groups must stop
            // at the cycle.
            inner.members.add(outer)
            val holder = CredHolder().apply {
                idNum = "U-5"
                privBindings.addAll(listOf(
                    binding(dev = f.door("D-100"), sched = a), binding(dev = f.door("D-100"), sched = b),
                    binding(dev = f.door("D-101"), sched = a), binding(dev = f.door("D-101")), binding(dev = f.door("D-101"), sched = b),
                    binding(doorAccess(f.zone("Z-1") to b, outer to null), sched = a)))
            }
            // Resolves schedule a to table 11 and b to 12 for toSaltoDbUser.
            val slots = mapOf(a to 11, b to 12)
            val user = Domain2SaltoShip("UTC", "").toSaltoDbUser(holder) { slots[it] }
            // D-100, bound under a and then b, keeps the first schedule, a. D-101 also has an
            // unscheduled binding, which wins as 0. The expanded outer group gives D-102 and,
            // through inner, D-103 under a. The zone group stays one Z-1 row under b.
            assertEquals(mapOf("D-100" to 11, "D-101" to 0, "D-102" to 11, "D-103" to 11),
                user.accessPermissionList_USERxDOOR!!.entries.associate { it.extDoorId to it.timezoneTableId })
            assertEquals(mapOf("Z-1" to 12), user.accessPermissionList_USERxZONE!!.entries.associate { it.extZoneId to it.timezoneTableId })
        }
    }

    @Test
    fun `timezone tables skip rows past midnight, keep at most 8 rows, carry the holidays flag, and are re-pushed when changed`() {
        val sched = sched(1, "Shifts", "06:00:00", "07:00:00", weekdays, holidays = true).apply {
            // This Monday element crosses midnight (plusDays 1) and must be left out of the table.
            elements.add(SchedElement().apply { start = Time.valueOf("22:00:00"); stop = Time.valueOf("02:00:00"); plusDays = 1; schedDays.add(SchedDay.MON) })
            // Adds nine Sunday rows starting at 10:00 through 18:00, with no stop time.
            repeat(9) { i -> elements.add(SchedElement().apply { start = Time.valueOf("1$i:00:00"); schedDays.add(SchedDay.SUN) }) }
        }
        val table = Domain2SaltoShip("UTC", "").toSaltoDbTimezoneTable(sched, 600).timezoneList!!.timezones
        // Only 8 rows are kept, numbered 1 to 8: the 06:00 row, then Sunday rows 10:00 to 16:00.
        // The 17:00 and 18:00 rows are cut.
        assertEquals((1..8).toList(), table.map { it.timezoneId })
        assertEquals(listOf("06:00", "10:00", "11:00"), table.take(3).map { it.startTime.toString() })
        // The helper's own row carries the holidays flag, while an added Sunday row does not.
        assertEquals(listOf(true, false), table.take(2).map { it.holiday })
        // A row with no stop time ends at 23:59:59.
        assertEquals("23:59:59", table[1].endTime.toString())

        // Only timezone table ids 40 and 41 are available to this fixture.
        DriverFixture(config = SaltoSpacesDriverConfig(timezoneTableIdBase = 40, timezoneTableIdCount = 2)).use { f ->
            fun holderWith(vararg scheds: z9.om.sched.Sched) = storeCredHolder(f.db, f.controllerUnid, "U-9", "Ann",
                *scheds.map { binding(dev = f.door("D-100"), sched = it) }.toTypedArray())
            fun tables() = runBlocking { f.client.readTimezoneTableList(SaltoDbTimezoneTableListReadParams(10)) }.tables.associate { it.timezoneTableId to it.name }
            val first = sched(5, "First", "08:00:00", "09:00:00", weekdays)
            val second = sched(6, "Second", "08:00:00", "09:00:00", weekdays)
            f.push(SyncObjType.CRED_HOLDER, 1, holderWith(first, second))
            // Pushing First and Second takes ids 40 and 41. A later push with only Second keeps
            // First's table, so both ids stay taken.
            f.push(SyncObjType.CRED_HOLDER, 1, holderWith(second))
            assertEquals(mapOf(40 to "First", 41 to "Second"), tables())
            second.name = "Second, renamed"
            // A new name plus a lastModified one second later makes the next push rewrite table 41
            // in place.
            second.lastModified = Date(second.lastModified.time + 1000)
            f.push(SyncObjType.CRED_HOLDER, 1, holderWith(second))
            assertEquals(mapOf(40 to "First", 41 to "Second, renamed"), tables())
            val third = sched(7, "Third", "08:00:00", "09:00:00", weekdays)
            // A third schedule finds no free id, so the push throws and no table 42 is created.
            assertThrows<IllegalStateException> { f.push(SyncObjType.CRED_HOLDER, 1, holderWith(third)) }
            assertNull(tables()[42])
        }
    }
}
