package z9.drivers.salto.spaces

import java.io.File
import org.hibernate.Session
import salto.standin.SaltoShipServerStandIn
import z9.daemon.DaemonConfig
import z9.daemon.SaltoSpacesDriverConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbFacade
import z9.drivers.salto.ship.client.SaltoShipClient
import z9.example.SaltoSpacesExampleHost
import z9.example.SaltoSpacesExampleHost.inSession
import z9.om.Account

/** A database, the SHIP stand-in and one SALTO controller, joined and run as the example host does. */
class DriverFixture(
    site: String = "stubs/site.xml",
    https: Boolean = false,
    keyAlgorithm: String = "RSA",
    keySize: Int = 2048,
    config: SaltoSpacesDriverConfig = SaltoSpacesDriverConfig(),
    moreControllers: (Session, Account, Int) -> Unit = { _, _, _ -> },
) : AutoCloseable {
    val db = DbFacade()
    var salto = SaltoShipServerStandIn.start(File(site), username = SaltoSpacesExampleHost.USERNAME,
        password = SaltoSpacesExampleHost.PASSWORD, https = https, keyAlgorithm = keyAlgorithm, keySize = keySize)
    val account: Account = inSession(db) { session -> Account().also { session.save(it) } }
    val controllerUnid: Int = inSession(db) { session ->
        SaltoSpacesExampleHost.storeController(session, "SALTO", account, "localhost", salto.port, disableEncryption = !https)
            .also { moreControllers(session, account, salto.port) }.unid
    }
    val driver = SaltoSpacesDriver().also { it.run(Z9DaemonGlobals(db, DaemonConfig(config)), ThreadGroup("test")) }
    // Both getters are re-evaluated on each access, so they always reflect the driver's current
    // online state for the fixture controller.
    val state get() = driver.getOnlineControllerStateByUnid(controllerUnid)
    val client get() = state.api as SaltoShipClient

    fun doors() = SaltoSpacesExampleHost.doors(db)
    // Members become a set, so assertions ignore their order.
    fun zones() = SaltoSpacesExampleHost.zoneGroups(db).associate { (group, members) -> group.externalId to (group.name to members.toSet()) }
    fun door(externalId: String) = doors().first { it.externalId == externalId }
    fun zone(externalId: String) = SaltoSpacesExampleHost.zoneGroups(db).map { it.first }.first { it.externalId == externalId }
    fun evts() = SaltoSpacesExampleHost.evts(db)

    override fun close() = salto.close()
}
