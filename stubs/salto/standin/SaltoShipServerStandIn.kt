/*
 * Stand-in for a SALTO Spaces server (not part of the driver, not a SALTO rebuild): a small SHIP
 * server on localhost, over the JDK's HTTP/HTTPS server. Its tables live in memory as SHIP XML rows,
 * seeded from a site file (doors, zones with their doors, online door statuses, audit events).
 */
package salto.standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.StringWriter
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.time.LocalDateTime
import java.time.temporal.ChronoUnit
import java.util.Base64
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult
import org.w3c.dom.Document
import org.w3c.dom.Element

/** SHIP error answered as a SHIP `Exception` element. */
class ShipError(val code: Int, message: String) : Exception(message)

class SaltoShipServerStandIn private constructor(
    private val server: HttpServer,
    private val username: String?,
    private val password: String?,
) : AutoCloseable {
    val port: Int get() = server.address.port

    /** The rows of each table by id: Door, Zone, User, Group, TimezoneTable, Calendar, YearCalendar, ... */
    private val tables = LinkedHashMap<String, java.util.TreeMap<String, Element>>()
    private val statuses = ArrayList<Element>()
    private val events = java.util.TreeMap<Int, Element>()
    private val store: Document = newDocument()

    override fun close() = server.stop(0)

    private fun table(entity: String) = tables.getOrPut(entity) { java.util.TreeMap(ID_ORDER) }

    private fun seed(siteFile: File) {
        val site = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(siteFile).documentElement
        for (row in site.childElements()) {
            val copy = store.importNode(row, true) as Element
            when {
                row.tagName == "OnlineIPDoorStatus" -> statuses += copy
                row.tagName == "SaltoDBAuditTrailEvent" -> events[copy.child("EventID")!!.toInt()] = copy
                row.tagName.startsWith("SaltoDB") -> {
                    val entity = row.tagName.removePrefix("SaltoDB")
                    table(entity)[rowId(entity, copy)] = copy
                }
            }
        }
    }

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val contentType = exchange.requestHeaders.getFirst("Content-Type")?.substringBefore(';')?.trim()
            if (contentType != SHIP_CONTENT_TYPE) return reply(exchange, 415, "Unsupported Media Type")
            if (username != null) {
                val expected = "Basic " + Base64.getEncoder().encodeToString("$username:$password".toByteArray())
                if (exchange.requestHeaders.getFirst("Authorization") != expected) return reply(exchange, 401, "Unauthorized")
            }
            val request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.requestBody).documentElement
            val requestName = request.child("RequestName") ?: ""
            val params = request.childElements().firstOrNull { it.tagName == "Params" }
            val response = newDocument()
            val root = response.appendChild(response.createElement("RequestResponse")) as Element
            root.add("RequestName", requestName)
            try {
                val out = response.createElement("Params")
                synchronized(this) { answer(requestName, params, out) }
                root.appendChild(out)
            } catch (e: ShipError) {
                val exception = root.appendChild(response.createElement("Exception")) as Element
                exception.add("Code", e.code.toString())
                exception.add("Message", e.message ?: "")
            }
            reply(exchange, 200, serialize(response))
        }
    }

    private fun answer(requestName: String, params: Element?, out: Element) {
        val operation = requestName.substringAfterLast('.')
        val target = requestName.substringBeforeLast('.')
        when {
            requestName == "GetInfo" -> {
                out.add("ProtocolID", "SHIP")
                out.add("ProtocolVersion", "1.0")
                out.add("DateTime", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString())
                out.add("DefaultLanguage", "en-US")
            }
            requestName == "OnlineIPDoor.GetOnlineStatusList" -> {
                val wanted = params?.descendants("ExtDoorID").orEmpty().toSet()
                val list = out.add("OnlineIPDoorStatusList")
                statuses.filter { wanted.isEmpty() || it.child("DoorID") in wanted }
                    .forEach { list.appendChild(out.ownerDocument.importNode(it, true)) }
            }
            requestName == "OnlineDoor.Open" -> openDoors(params, out)
            requestName == "SaltoDBAuditTrail.Read" -> {
                val from = params?.child("StartingFromEventID")?.toInt() ?: 0
                val page = events.tailMap(from).values.take(params?.child("MaxCount")?.toInt() ?: 1000)
                val list = out.add("SaltoDBAuditTrail")
                page.forEach { list.appendChild(out.ownerDocument.importNode(it, true)) }
            }
            requestName == "SaltoDBYearCalendar.Read" -> {
                val id = "${params?.child("CalendarID")}/${params?.child("Year")}"
                val row = table("YearCalendar")[id] ?: throw ShipError(11, "Year calendar $id not found")
                out.appendChild(out.ownerDocument.importNode(row, true))
            }
            target.startsWith("SaltoDB") && target.endsWith("List") && operation == "Read" ->
                readList(target.removePrefix("SaltoDB").removeSuffix("List"), params, out)
            target.startsWith("SaltoDB") && operation in setOf("Insert", "Update", "InsertOrUpdate") -> {
                val entity = target.removePrefix("SaltoDB")
                val row = params?.childElements()?.firstOrNull { it.tagName == target }
                    ?: throw ShipError(12, "$requestName needs a $target element")
                val copy = store.importNode(row, true) as Element
                table(entity)[rowId(entity, copy)] = copy
                idElements(entity).forEach { out.add(it, copy.child(it) ?: "") }
            }
            target.startsWith("SaltoDB") && operation == "Delete" -> {
                val entity = target.removePrefix("SaltoDB")
                val idName = idElements(entity).first()
                val id = params?.child(idName) ?: throw ShipError(12, "$requestName needs $idName")
                table(entity).remove(id)
                    ?: throw ShipError(if (entity == "User") 200 else 11, "$entity $id not found")
                out.add(idName, id)
            }
            else -> throw ShipError(502, "Unknown command $requestName")
        }
    }

    private fun readList(entity: String, params: Element?, out: Element) {
        val idName = idElements(entity).first()
        val from = params?.child("StartingFrom$idName")
        val rows = table(entity).let { if (from == null) it else it.tailMap(from, false) }.values
        val max = params?.child("MaxCount")?.toInt() ?: 1000
        val list = out.add("SaltoDB${entity}List")
        rows.take(max).forEach { list.appendChild(out.ownerDocument.importNode(it, true)) }
        out.add("EOF", (rows.size <= max).toString())
    }

    private fun openDoors(params: Element?, out: Element) {
        val list = out.add("OnlineDoorActionResultList")
        for (doorId in params?.descendants("ExtDoorID").orEmpty() + params?.descendants("DoorID").orEmpty()) {
            val result = list.add("OnlineDoorActionResult")
            result.add("DoorID", doorId)
            if (table("Door").containsKey(doorId)) {
                result.add("ErrorCode", "0")
                val event = store.createElement("SaltoDBAuditTrailEvent")
                val eventId = (events.keys.maxOrNull() ?: 0) + 1
                event.add("EventID", eventId.toString())
                event.add("EventDateTime", LocalDateTime.now().truncatedTo(ChronoUnit.SECONDS).toString())
                event.add("Operation", "28")
                event.add("IsExit", "false")
                event.add("DoorID", doorId)
                event.add("SubjectType", "1")
                event.add("SubjectID", username ?: "SHIP")
                events[eventId] = event
            } else {
                result.add("ErrorCode", "100")
                result.add("ErrorMessage", "Door $doorId not found")
            }
        }
    }

    companion object {
        const val SHIP_CONTENT_TYPE = "application/vnd.saltosystems.ship.v1+xml"

        /** Ids sort as numbers when both are numbers, otherwise as text. */
        private val ID_ORDER = Comparator<String> { a, b ->
            val x = a.toLongOrNull()
            val y = b.toLongOrNull()
            if (x != null && y != null) x.compareTo(y) else a.compareTo(b)
        }

        private fun idElements(entity: String): List<String> = when (entity) {
            "Door", "Zone", "User", "Group" -> listOf("Ext${entity}ID")
            "YearCalendar" -> listOf("CalendarID", "Year")
            else -> listOf("${entity}ID")
        }

        private fun rowId(entity: String, row: Element): String =
            idElements(entity).joinToString("/") {
                row.child(it) ?: throw ShipError(12, "SaltoDB$entity row without $it")
            }

        /**
         * Starts the stand-in on localhost at [port] (0: a free one), seeded from [siteFile]. With
         * [username] it asks for that Basic login; with [https] it serves HTTPS with a self-signed
         * certificate made now ([keyAlgorithm], [keySize]), so each start presents a new certificate.
         */
        fun start(
            siteFile: File, port: Int = 0, username: String? = null, password: String? = null, https: Boolean = false,
            keyAlgorithm: String = "RSA", keySize: Int = 2048,
        ): SaltoShipServerStandIn {
            val address = InetSocketAddress(InetAddress.getLoopbackAddress(), port)
            val server = if (https) HttpsServer.create(address, 0).also { it.httpsConfigurator = HttpsConfigurator(selfSignedContext(keyAlgorithm, keySize)) }
            else HttpServer.create(address, 0)
            val standIn = SaltoShipServerStandIn(server, username, password)
            standIn.seed(siteFile)
            server.createContext("/") { standIn.handle(it) }
            server.start()
            return standIn
        }

        private fun selfSignedContext(keyAlgorithm: String, keySize: Int): SSLContext {
            val dir = Files.createTempDirectory("salto-standin")
            val keystore = dir.resolve("server.p12").toFile()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "ship", "-keyalg", keyAlgorithm, "-keysize", keySize.toString(),
                "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keystore.path, "-storepass", "standin", "-keypass", "standin")
                .redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().decodeToString()
            check(process.waitFor() == 0) { "keytool failed: $output" }
            val store = KeyStore.getInstance("PKCS12").apply { keystore.inputStream().use { load(it, "standin".toCharArray()) } }
            dir.toFile().deleteRecursively()
            val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, "standin".toCharArray()) }
            return SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) }
        }

        private fun newDocument(): Document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()

        private fun serialize(document: Document): String = StringWriter().also {
            TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes") }
                .transform(DOMSource(document), StreamResult(it))
        }.toString()

        private fun reply(exchange: HttpExchange, status: Int, body: String) {
            val bytes = body.toByteArray()
            exchange.responseHeaders.set("Content-Type", if (status == 200) SHIP_CONTENT_TYPE else "text/plain")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }

        private fun Element.childElements(): List<Element> =
            (0 until childNodes.length).map { childNodes.item(it) }.filterIsInstance<Element>()

        private fun Element.child(name: String): String? = childElements().firstOrNull { it.tagName == name }?.textContent?.trim()

        private fun Element.descendants(name: String): List<String> =
            getElementsByTagName(name).let { nodes -> (0 until nodes.length).map { nodes.item(it).textContent.trim() } }

        private fun Element.add(name: String, text: String? = null): Element =
            (appendChild(ownerDocument.createElement(name)) as Element).also { if (text != null) it.textContent = text }
    }
}
