/*
 * Turns SHIP operations into suspend functions that all end in one call of the private execute, so
 * every request takes the same path: build a RequestCall from a request name and params, encode it
 * with the codec, send it through the transport, decode it as the expected response class, then
 * either throw or return the decoded params. Per-entity helpers such as doorIdOp and locationIdOp
 * sit between the public methods and execute and reduce an id-ref response to the single id the
 * caller gets back. The client holds no state beyond the transport and codec given at
 * construction, and close passes shutdown to the transport.
 */
package z9.drivers.salto.ship.client

import z9.drivers.salto.ship.om.GetInfoResponse
import z9.drivers.salto.ship.om.OnlineDoorActionParams
import z9.drivers.salto.ship.om.OnlineDoorActionResponse
import z9.drivers.salto.ship.om.OnlineIPDoorStatusListResponse
import z9.drivers.salto.ship.om.OnlineIPDoorStatusParams
import z9.drivers.salto.ship.om.RequestCall
import z9.drivers.salto.ship.om.SaltoDbAuditTrailReadParams
import z9.drivers.salto.ship.om.SaltoDbAuditTrailReadResponse
import z9.drivers.salto.ship.om.SaltoDbCalendar
import z9.drivers.salto.ship.om.SaltoDbCalendarEnvelope
import z9.drivers.salto.ship.om.SaltoDbCalendarIdRef
import z9.drivers.salto.ship.om.SaltoDbCalendarListReadParams
import z9.drivers.salto.ship.om.SaltoDbCalendarListReadResponse
import z9.drivers.salto.ship.om.SaltoDbDoor
import z9.drivers.salto.ship.om.SaltoDbDoorEnvelope
import z9.drivers.salto.ship.om.SaltoDbDoorIdRef
import z9.drivers.salto.ship.om.SaltoDbDoorListReadParams
import z9.drivers.salto.ship.om.SaltoDbDoorListReadResponse
import z9.drivers.salto.ship.om.SaltoDbFunction
import z9.drivers.salto.ship.om.SaltoDbFunctionEnvelope
import z9.drivers.salto.ship.om.SaltoDbFunctionIdRef
import z9.drivers.salto.ship.om.SaltoDbFunctionListReadParams
import z9.drivers.salto.ship.om.SaltoDbFunctionListReadResponse
import z9.drivers.salto.ship.om.SaltoDbGroup
import z9.drivers.salto.ship.om.SaltoDbGroupEnvelope
import z9.drivers.salto.ship.om.SaltoDbGroupIdRef
import z9.drivers.salto.ship.om.SaltoDbGroupListReadParams
import z9.drivers.salto.ship.om.SaltoDbGroupListReadResponse
import z9.drivers.salto.ship.om.SaltoDbLocation
import z9.drivers.salto.ship.om.SaltoDbLocationEnvelope
import z9.drivers.salto.ship.om.SaltoDbLocationIdRef
import z9.drivers.salto.ship.om.SaltoDbLocationListReadParams
import z9.drivers.salto.ship.om.SaltoDbLocationListReadResponse
import z9.drivers.salto.ship.om.SaltoDbTimezoneTable
import z9.drivers.salto.ship.om.SaltoDbTimezoneTableEnvelope
import z9.drivers.salto.ship.om.SaltoDbTimezoneTableIdRef
import z9.drivers.salto.ship.om.SaltoDbTimezoneTableListReadParams
import z9.drivers.salto.ship.om.SaltoDbTimezoneTableListReadResponse
import z9.drivers.salto.ship.om.SaltoDbUser
import z9.drivers.salto.ship.om.SaltoDbUserEnvelope
import z9.drivers.salto.ship.om.SaltoDbUserIdRef
import z9.drivers.salto.ship.om.SaltoDbUserListReadParams
import z9.drivers.salto.ship.om.SaltoDbUserListReadResponse
import z9.drivers.salto.ship.om.SaltoDbYearCalendar
import z9.drivers.salto.ship.om.SaltoDbYearCalendarEnvelope
import z9.drivers.salto.ship.om.SaltoDbYearCalendarRef
import z9.drivers.salto.ship.om.SaltoDbYearCalendarResponse
import z9.drivers.salto.ship.om.SaltoDbZone
import z9.drivers.salto.ship.om.SaltoDbZoneEnvelope
import z9.drivers.salto.ship.om.SaltoDbZoneIdRef
import z9.drivers.salto.ship.om.SaltoDbZoneListReadParams
import z9.drivers.salto.ship.om.SaltoDbZoneListReadResponse
import z9.drivers.salto.ship.om.ShipXmlCodec
import z9.drivers.salto.ship.transport.SaltoShipTransport

/**
 * High-level SHIP client.
 *
 * Each method is one SHIP request: it wraps the typed Params DTO in a
 * [RequestCall], hands it to [codec]+[transport], checks the decoded response
 * (raising [SaltoShipServerException] on a SHIP `Exception`), and returns the
 * typed result. No raw XML leaks past this — only typed DTOs.
 */
class SaltoShipClient(
    private val transport: SaltoShipTransport,
    private val codec: ShipXmlCodec = ShipXmlCodec,
) : AutoCloseable {

    // ---- Site info ----

    /** `GetInfo` — read-only site info; sent without Params. */
    suspend fun getInfo(): GetInfoResponse =
        execute(RequestCall<Unit>("GetInfo"), GetInfoResponse::class.java)

    // ---- Audit trail ----

    /** `SaltoDBAuditTrail.Read` — read SHIP audit-trail events. */
    suspend fun readAuditTrail(params: SaltoDbAuditTrailReadParams): SaltoDbAuditTrailReadResponse =
        execute(RequestCall("SaltoDBAuditTrail.Read", params), SaltoDbAuditTrailReadResponse::class.java)

    // ---- Door ----

    /** `SaltoDBDoor.Insert` — returns the `extDoorId` from the response. */
    suspend fun insertDoor(door: SaltoDbDoor): String =
        doorIdOp("SaltoDBDoor.Insert", SaltoDbDoorEnvelope(door))

    /** `SaltoDBDoor.Update`. */
    suspend fun updateDoor(door: SaltoDbDoor): String =
        doorIdOp("SaltoDBDoor.Update", SaltoDbDoorEnvelope(door))

    /** `SaltoDBDoor.InsertOrUpdate`. */
    suspend fun insertOrUpdateDoor(door: SaltoDbDoor): String =
        doorIdOp("SaltoDBDoor.InsertOrUpdate", SaltoDbDoorEnvelope(door))

    /** `SaltoDBDoor.Delete` — addressed by `extDoorId`. */
    suspend fun deleteDoor(extDoorId: String): String =
        doorIdOp("SaltoDBDoor.Delete", SaltoDbDoorIdRef(extDoorId))

    /** `SaltoDBDoorList.Read` — read the door list. */
    suspend fun readDoorList(params: SaltoDbDoorListReadParams): SaltoDbDoorListReadResponse =
        execute(RequestCall("SaltoDBDoorList.Read", params), SaltoDbDoorListReadResponse::class.java)

    /**
     * Shared by the four door write methods. Params are a SaltoDbDoorEnvelope for insert, update
     * and insert-or-update, or a bare SaltoDbDoorIdRef for delete, which is why P is generic. The
     * response is decoded as SaltoDbDoorIdRef in every case. For example, deleteDoor("D1") sends
     * an id ref carrying "D1" and returns whatever extDoorId the server puts in its reply.
     */
    private suspend fun <P> doorIdOp(requestName: String, params: P): String {
        val o: SaltoDbDoorIdRef = execute(RequestCall(requestName, params), SaltoDbDoorIdRef::class.java)
        // Only the id leaves this helper, so any other field decoded into the id ref is dropped
        // here.
        return o.extDoorId
    }

    // ---- Zone ----

    suspend fun insertZone(zone: SaltoDbZone): String =
        zoneIdOp("SaltoDBZone.Insert", SaltoDbZoneEnvelope(zone))

    /**
     * Differs from insertZone only in the request name; the reply still goes through zoneIdOp and
     * comes back as an extZoneId string.
     */
    suspend fun updateZone(zone: SaltoDbZone): String =
        zoneIdOp("SaltoDBZone.Update", SaltoDbZoneEnvelope(zone))

    /**
     * Whether the zone is created or changed is left to the server; the caller sees the same
     * id-only result either way.
     */
    suspend fun insertOrUpdateZone(zone: SaltoDbZone): String =
        zoneIdOp("SaltoDBZone.InsertOrUpdate", SaltoDbZoneEnvelope(zone))

    /**
     * Sends a SaltoDbZoneIdRef as params instead of an envelope, and returns the extZoneId echoed
     * in the reply rather than the argument.
     */
    suspend fun deleteZone(extZoneId: String): String =
        zoneIdOp("SaltoDBZone.Delete", SaltoDbZoneIdRef(extZoneId))

    /**
     * List reads bypass zoneIdOp and return the whole decoded response object.
     */
    suspend fun readZoneList(params: SaltoDbZoneListReadParams): SaltoDbZoneListReadResponse =
        execute(RequestCall("SaltoDBZoneList.Read", params), SaltoDbZoneListReadResponse::class.java)

    /**
     * Follows the same pattern as doorIdOp: generic params in, SaltoDbZoneIdRef decoded, extZoneId
     * returned.
     */
    private suspend fun <P> zoneIdOp(requestName: String, params: P): String {
        val o: SaltoDbZoneIdRef = execute(RequestCall(requestName, params), SaltoDbZoneIdRef::class.java)
        return o.extZoneId
    }

    // ---- User ----

    /** `SaltoDBUser.Insert` — returns the user id ref from the response. */
    suspend fun insertUser(user: SaltoDbUser): SaltoDbUserIdRef =
        userIdOp("SaltoDBUser.Insert", SaltoDbUserEnvelope(user))

    /** `SaltoDBUser.Update`. */
    suspend fun updateUser(user: SaltoDbUser): SaltoDbUserIdRef =
        userIdOp("SaltoDBUser.Update", SaltoDbUserEnvelope(user))

    /** `SaltoDBUser.InsertOrUpdate`. */
    suspend fun insertOrUpdateUser(user: SaltoDbUser): SaltoDbUserIdRef =
        userIdOp("SaltoDBUser.InsertOrUpdate", SaltoDbUserEnvelope(user))

    /**
     * `SaltoDBUser.Delete` — addressed by the stored `extUserId`; returns the
     * `extUserId` from the response.
     */
    suspend fun deleteUser(extUserId: String): String =
        userIdOp("SaltoDBUser.Delete", SaltoDbUserIdRef(extUserId)).extUserId

    /** `SaltoDBUserList.Read` — read the user list. */
    suspend fun readUserList(params: SaltoDbUserListReadParams): SaltoDbUserListReadResponse =
        execute(RequestCall("SaltoDBUserList.Read", params), SaltoDbUserListReadResponse::class.java)

    /**
     * Unlike the door, zone and group helpers, this returns the whole decoded SaltoDbUserIdRef.
     * Insert, update and insert-or-update pass it to callers unchanged, and only deleteUser
     * reduces it to extUserId.
     */
    private suspend fun <P> userIdOp(requestName: String, params: P): SaltoDbUserIdRef =
        execute(RequestCall(requestName, params), SaltoDbUserIdRef::class.java)

    // ---- Group ----

    suspend fun insertGroup(group: SaltoDbGroup): String =
        groupIdOp("SaltoDBGroup.Insert", SaltoDbGroupEnvelope(group))

    /**
     * Goes through groupIdOp with an envelope, so the caller receives only extGroupId from the
     * reply.
     */
    suspend fun updateGroup(group: SaltoDbGroup): String =
        groupIdOp("SaltoDBGroup.Update", SaltoDbGroupEnvelope(group))

    /**
     * Same envelope and result as updateGroup; only the request name differs.
     */
    suspend fun insertOrUpdateGroup(group: SaltoDbGroup): String =
        groupIdOp("SaltoDBGroup.InsertOrUpdate", SaltoDbGroupEnvelope(group))

    /**
     * Params are a SaltoDbGroupIdRef built from the argument, and the returned id is read back
     * from the server reply.
     */
    suspend fun deleteGroup(extGroupId: String): String =
        groupIdOp("SaltoDBGroup.Delete", SaltoDbGroupIdRef(extGroupId))

    /**
     * Returns the full decoded list response, with no id extraction.
     */
    suspend fun readGroupList(params: SaltoDbGroupListReadParams): SaltoDbGroupListReadResponse =
        execute(RequestCall("SaltoDBGroupList.Read", params), SaltoDbGroupListReadResponse::class.java)

    /**
     * Decodes SaltoDbGroupIdRef for every group write and returns its extGroupId.
     */
    private suspend fun <P> groupIdOp(requestName: String, params: P): String {
        val o: SaltoDbGroupIdRef = execute(RequestCall(requestName, params), SaltoDbGroupIdRef::class.java)
        return o.extGroupId
    }

    // ---- Site topology objects ----

    suspend fun insertLocation(location: SaltoDbLocation): Int =
        locationIdOp("SaltoDBLocation.Insert", SaltoDbLocationEnvelope(location))

    /**
     * Location ids are Int, not String, so the update result and the delete argument are numeric.
     */
    suspend fun updateLocation(location: SaltoDbLocation): Int =
        locationIdOp("SaltoDBLocation.Update", SaltoDbLocationEnvelope(location))

    /**
     * Uses the same envelope as insert and update; the Int result comes from locationIdOp.
     */
    suspend fun insertOrUpdateLocation(location: SaltoDbLocation): Int =
        locationIdOp("SaltoDBLocation.InsertOrUpdate", SaltoDbLocationEnvelope(location))

    /**
     * Wraps the Int id in SaltoDbLocationIdRef as params; for example, deleteLocation(5) returns
     * the locationId found in the reply.
     */
    suspend fun deleteLocation(locationId: Int): Int =
        locationIdOp("SaltoDBLocation.Delete", SaltoDbLocationIdRef(locationId))

    /**
     * Returns the whole decoded list response.
     */
    suspend fun readLocationList(params: SaltoDbLocationListReadParams): SaltoDbLocationListReadResponse =
        execute(RequestCall("SaltoDBLocationList.Read", params), SaltoDbLocationListReadResponse::class.java)

    /**
     * Decodes SaltoDbLocationIdRef for every location write and returns its Int locationId.
     */
    private suspend fun <P> locationIdOp(requestName: String, params: P): Int {
        val o: SaltoDbLocationIdRef = execute(RequestCall(requestName, params), SaltoDbLocationIdRef::class.java)
        return o.locationId
    }

    /**
     * Function writes mirror locations: Int ids, an envelope for writes, an id ref for delete.
     */
    suspend fun insertFunction(function: SaltoDbFunction): Int =
        functionIdOp("SaltoDBFunction.Insert", SaltoDbFunctionEnvelope(function))

    /**
     * Returns the functionId decoded from the reply, not a value taken from the argument.
     */
    suspend fun updateFunction(function: SaltoDbFunction): Int =
        functionIdOp("SaltoDBFunction.Update", SaltoDbFunctionEnvelope(function))

    /**
     * Shares functionIdOp and the envelope type with insertFunction and updateFunction.
     */
    suspend fun insertOrUpdateFunction(function: SaltoDbFunction): Int =
        functionIdOp("SaltoDBFunction.InsertOrUpdate", SaltoDbFunctionEnvelope(function))

    /**
     * Sends a SaltoDbFunctionIdRef holding the Int id as params.
     */
    suspend fun deleteFunction(functionId: Int): Int =
        functionIdOp("SaltoDBFunction.Delete", SaltoDbFunctionIdRef(functionId))

    /**
     * Returns the whole decoded list response.
     */
    suspend fun readFunctionList(params: SaltoDbFunctionListReadParams): SaltoDbFunctionListReadResponse =
        execute(RequestCall("SaltoDBFunctionList.Read", params), SaltoDbFunctionListReadResponse::class.java)

    /**
     * Decodes SaltoDbFunctionIdRef for every function write and returns its Int functionId.
     */
    private suspend fun <P> functionIdOp(requestName: String, params: P): Int {
        val o: SaltoDbFunctionIdRef = execute(RequestCall(requestName, params), SaltoDbFunctionIdRef::class.java)
        return o.functionId
    }

    // ---- Timezone / Calendar ----

    /** `SaltoDBTimezoneTable.Update` — returns the `timezoneTableId` from the response. */
    suspend fun updateTimezoneTable(table: SaltoDbTimezoneTable): Int {
        // Timezone tables are only updated here, with no insert or delete method, so execute is
        // called inline instead of through a shared helper.
        val o: SaltoDbTimezoneTableIdRef = execute(
            RequestCall("SaltoDBTimezoneTable.Update", SaltoDbTimezoneTableEnvelope(table)),
            SaltoDbTimezoneTableIdRef::class.java,
        )
        // The caller gets only the Int id from the decoded id ref.
        return o.timezoneTableId
    }

    /**
     * Returns the full decoded list of timezone tables.
     */
    suspend fun readTimezoneTableList(
        params: SaltoDbTimezoneTableListReadParams,
    ): SaltoDbTimezoneTableListReadResponse =
        execute(
            RequestCall("SaltoDBTimezoneTableList.Read", params),
            SaltoDbTimezoneTableListReadResponse::class.java,
        )

    /** `SaltoDBCalendar.Update` — returns the `calendarId` from the response. */
    suspend fun updateCalendar(calendar: SaltoDbCalendar): Int {
        // Calendars, like timezone tables, have only an update method, so execute is called
        // inline.
        val o: SaltoDbCalendarIdRef = execute(
            RequestCall("SaltoDBCalendar.Update", SaltoDbCalendarEnvelope(calendar)),
            SaltoDbCalendarIdRef::class.java,
        )
        // Returns the Int calendarId decoded from the reply.
        return o.calendarId
    }

    /**
     * Returns the whole decoded calendar list response.
     */
    suspend fun readCalendarList(params: SaltoDbCalendarListReadParams): SaltoDbCalendarListReadResponse =
        execute(RequestCall("SaltoDBCalendarList.Read", params), SaltoDbCalendarListReadResponse::class.java)

    /** `SaltoDBYearCalendar.Update` — returns the year calendar ref from the response. */
    suspend fun updateYearCalendar(yearCalendar: SaltoDbYearCalendar): SaltoDbYearCalendarRef =
        execute(
            RequestCall("SaltoDBYearCalendar.Update", SaltoDbYearCalendarEnvelope(yearCalendar)),
            SaltoDbYearCalendarRef::class.java,
        )

    /** `SaltoDBYearCalendar.Read` — reads the year calendar for `calendarId`+`year`. */
    suspend fun readYearCalendar(calendarId: Int, year: Int): SaltoDbYearCalendar? {
        // SaltoDbYearCalendarRef is used twice: here as read params built from calendarId and
        // year, and in updateYearCalendar as the decoded reply type.
        val o: SaltoDbYearCalendarResponse = execute(
            RequestCall("SaltoDBYearCalendar.Read", SaltoDbYearCalendarRef(calendarId, year)),
            SaltoDbYearCalendarResponse::class.java,
        )
        // A null yearCalendar in a reply that had Params is returned as null rather than raised,
        // so callers must handle a missing year.
        return o.yearCalendar
    }

    // ---- OnlineDoor ----

    /** `OnlineDoor.Open` — open the given online doors. */
    suspend fun openOnlineDoors(params: OnlineDoorActionParams): OnlineDoorActionResponse =
        onlineDoorAction("OnlineDoor.Open", params)

    /**
     * Shares onlineDoorAction with openOnlineDoors; only the request name differs.
     */
    suspend fun emergencyOpenOnlineDoors(params: OnlineDoorActionParams): OnlineDoorActionResponse =
        onlineDoorAction("OnlineDoor.EmergencyOpen", params)

    /**
     * Same params and response types as the other online door actions.
     */
    suspend fun emergencyCloseOnlineDoors(params: OnlineDoorActionParams): OnlineDoorActionResponse =
        onlineDoorAction("OnlineDoor.EmergencyClose", params)

    /**
     * Sends the request name OnlineDoor.EndOfEmergency, which differs from this method's name.
     */
    suspend fun endEmergencyOnlineDoors(params: OnlineDoorActionParams): OnlineDoorActionResponse =
        onlineDoorAction("OnlineDoor.EndOfEmergency", params)

    /**
     * Routes all four online door commands through execute with OnlineDoorActionResponse as the
     * reply type.
     */
    private suspend fun onlineDoorAction(
        requestName: String,
        params: OnlineDoorActionParams,
    ): OnlineDoorActionResponse = execute(RequestCall(requestName, params), OnlineDoorActionResponse::class.java)

    /** `OnlineIPDoor.GetOnlineStatusList` — read the online status of IP doors. */
    suspend fun getOnlineIPDoorStatusList(params: OnlineIPDoorStatusParams): OnlineIPDoorStatusListResponse =
        execute(
            RequestCall("OnlineIPDoor.GetOnlineStatusList", params),
            OnlineIPDoorStatusListResponse::class.java,
        )

    // ---- parsing ----

    /**
     * Encodes [request], POSTs it, and decodes the response with Params typed as
     * [responseType]. A present `Exception` in the response raises
     * [SaltoShipServerException] carrying its code; a response with neither
     * Params nor Exception is an error.
     */
    private suspend fun <P, R> execute(
        request: RequestCall<P>,
        responseType: Class<R>,
    ): R {
        // Encoding happens before any transport call, so a request the codec cannot encode never
        // reaches the network.
        val requestXml = codec.encodeRequest(request)
        // The transport gets and returns raw XML strings; only this method sees them.
        val responseXml = transport.postShip(requestXml)

        // The decoded envelope holds optional exception and params fields; responseType tells the
        // codec which class to build for params.
        val response = codec.decodeResponse(responseXml, responseType)
        // The exception check comes before params, so a reply carrying both is still raised. The
        // request name goes into SaltoShipServerException so a failure can be traced to the
        // operation, e.g. SaltoDBDoor.Delete.
        response.exception?.let { throw SaltoShipServerException(it.code, it.message, request.requestName) }

        // With neither field present, Kotlin's error throws IllegalStateException instead of
        // returning null to the typed callers.
        return response.params
            ?: error("SALTO SHIP '${request.requestName}' response had neither Params nor Exception")
    }

    /**
     * Closing the client closes the transport passed to the constructor, so a transport shared
     * with other clients ends for them too.
     */
    override fun close() {
        // Any exception from the transport's close propagates to the caller of close.
        transport.close()
    }
}
