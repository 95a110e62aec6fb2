package z9.drivers.salto.ship.client

import io.ktor.http.HeadersBuilder
import io.ktor.http.HttpHeaders
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows
import salto.standin.SaltoShipServerStandIn
import z9.drivers.salto.ship.om.ExtDoorIdList
import z9.drivers.salto.ship.om.OnlineDoorActionParams
import z9.drivers.salto.ship.om.SaltoDbAuditTrailReadParams
import z9.drivers.salto.ship.om.SaltoDbDoorListReadParams
import z9.drivers.salto.ship.om.SaltoDbUser
import z9.drivers.salto.ship.om.SaltoDbUserListReadParams
import z9.drivers.salto.ship.transport.SaltoShipAuth
import z9.drivers.salto.ship.transport.SaltoShipConfig
import z9.drivers.salto.ship.transport.SaltoShipTransport
import z9.drivers.salto.ship.transport.SaltoShipTransportException
import z9.drivers.salto.ship.transport.applyAuth

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SaltoShipClientTest {
    /**
     * The password given here must match client()'s default for the login to succeed.
     */
    private val server = SaltoShipServerStandIn.start(File("stubs/site.xml"), username = "ship", password = "secret")

    /**
     * Passing any other password yields the refused-login case.
     */
    private fun client(password: String = "secret") =
        SaltoShipClient(SaltoShipTransport(SaltoShipConfig("http://localhost:${server.port}", SaltoShipAuth.Basic("ship", password))))

    @AfterAll
    fun stop() = server.close()

    @Test
    fun `typed requests come back as typed answers, paged`() = runBlocking {
        client().use { client ->
            assertEquals("SHIP", client.getInfo().protocolId)
            // A page size of 3 over the five doors returns D-100 to D-102 with eof false.
            val first = client.readDoorList(SaltoDbDoorListReadParams(3))
            assertEquals(listOf("D-100", "D-101", "D-102"), first.doors.map { it.extDoorId })
            assertEquals(false, first.eof)
            // The next page starts from D-102, the last id already seen, and returns only D-103
            // and D-104. The start id is therefore not repeated.
            val rest = client.readDoorList(SaltoDbDoorListReadParams(3, first.doors.last().extDoorId))
            assertEquals(listOf("D-103", "D-104"), rest.doors.map { it.extDoorId })
            assertEquals(true, rest.eof)

            // An unknown door gives a false result in its own slot instead of failing the whole
            // call.
            val opened = client.openOnlineDoors(OnlineDoorActionParams(extDoorIdList = ExtDoorIdList(listOf("D-100", "D-999"))))
            assertEquals(listOf(true, false), opened.results.map { it.isSuccess })
            // Unlike door paging, startingFromEventId=6 returns event 6 itself as the first entry.
            val events = client.readAuditTrail(SaltoDbAuditTrailReadParams(maxCount = 10, startingFromEventId = 6)).events
            assertEquals(listOf(6 to 62, 7 to 28), events.map { it.eventId to it.operation })
        }
    }

    @Test
    fun `users are written and deleted, and a SHIP Exception raises its error code`() = runBlocking {
        client().use { client ->
            assertEquals("U-1", client.insertOrUpdateUser(SaltoDbUser("U-1", "Ada", "Lovelace")).extUserId)
            assertEquals(listOf("Ada"), client.readUserList(SaltoDbUserListReadParams(10)).users.map { it.firstName })
            assertEquals("U-1", client.deleteUser("U-1"))
            // assertThrows takes a non-suspending lambda, so each suspending call gets its own
            // runBlocking.
            val missingUser = assertThrows<SaltoShipServerException> { runBlocking { client.deleteUser("U-1") } }
            // Deleting the same user a second time is reported with USER_NOT_FOUND, while a group
            // that never existed gets ELEMENT_NOT_FOUND.
            assertEquals(SaltoShipErrorCode.USER_NOT_FOUND, missingUser.errorCode)
            val missingGroup = assertThrows<SaltoShipServerException> { runBlocking { client.deleteGroup("G-1") } }
            assertEquals(SaltoShipErrorCode.ELEMENT_NOT_FOUND, missingGroup.errorCode)
            val unknown = assertThrows<SaltoShipServerException> {
                runBlocking { client.emergencyOpenOnlineDoors(OnlineDoorActionParams()) }
            }
            assertEquals(SaltoShipErrorCode.UNKNOWN_COMMAND, unknown.errorCode)
        }
    }

    @Test
    fun `a refused login raises the transport exception with its explanation`() {
        client(password = "wrong").use { client ->
            val e = assertThrows<SaltoShipTransportException> { runBlocking { client.getInfo() } }
            assertEquals(401, e.statusCode)
            assertTrue(e.message!!.contains("invalid SHIP credentials"), e.message)
        }
    }

    @Test
    fun `Basic and ApiKey auth set their headers`() {
        // applyAuth is an extension on HeadersBuilder. Basic sets Authorization to the expected
        // encoded value.
        val basic = HeadersBuilder().apply { applyAuth(SaltoShipAuth.Basic("ship", "secret")) }
        assertEquals("Basic c2hpcDpzZWNyZXQ=", basic[HttpHeaders.Authorization])
        // ApiKey puts the key verbatim under the SALTO-specific header rather than Authorization.
        val apiKey = HeadersBuilder().apply { applyAuth(SaltoShipAuth.ApiKey("k-1")) }
        assertEquals("k-1", apiKey[SaltoShipTransport.SALTO_SHIP_KEY_HEADER])
    }
}
