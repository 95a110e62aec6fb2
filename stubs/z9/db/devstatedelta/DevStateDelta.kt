/* Stand-in for the z9 host platform (not part of the driver): device state changes; each applies to the stored aspect state and tells whether it changed it. */
package z9.db.devstatedelta

import z9.db.EvtBuilder
import z9.om.dev.state.BatteryState
import z9.om.dev.state.CommEncryptionState
import z9.om.dev.state.CommOfflineReason
import z9.om.dev.state.CommState
import z9.om.dev.state.DevAspectState
import z9.om.dev.state.DoorLocalState
import z9.om.dev.state.TamperState

abstract class DevStateDelta(val evtBuilder: EvtBuilder?) {
    abstract fun applyTo(state: DevAspectState): Boolean
}

class CommStateDelta(val commState: CommState, evtBuilder: EvtBuilder? = null) : DevStateDelta(evtBuilder) {
    override fun applyTo(state: DevAspectState) = (state.commState != commState).also { state.commState = commState }
}

class CommEncryptionStateDelta(val commEncryptionState: CommEncryptionState, evtBuilder: EvtBuilder? = null) : DevStateDelta(evtBuilder) {
    override fun applyTo(state: DevAspectState) =
        (state.commEncryptionState != commEncryptionState).also { state.commEncryptionState = commEncryptionState }
}

class CommOfflineReasonDelta(val commOfflineReason: CommOfflineReason?, evtBuilder: EvtBuilder? = null) : DevStateDelta(evtBuilder) {
    override fun applyTo(state: DevAspectState) =
        (state.commOfflineReason != commOfflineReason).also { state.commOfflineReason = commOfflineReason }
}

class BatteryStateDelta(val batteryState: BatteryState, evtBuilder: EvtBuilder? = null) : DevStateDelta(evtBuilder) {
    override fun applyTo(state: DevAspectState) = (state.batteryState != batteryState).also { state.batteryState = batteryState }
}

class TamperStateDelta(val tamperState: TamperState, evtBuilder: EvtBuilder? = null) : DevStateDelta(evtBuilder) {
    override fun applyTo(state: DevAspectState) = (state.tamperState != tamperState).also { state.tamperState = tamperState }
}

class DoorLocalStateDelta(val doorLocalState: DoorLocalState, evtBuilder: EvtBuilder? = null) : DevStateDelta(evtBuilder) {
    override fun applyTo(state: DevAspectState) =
        (state.doorLocalState != doorLocalState).also { state.doorLocalState = doorLocalState }
}
