/* Stand-in for the z9 host platform (not part of the driver): builds an [Evt] for saving. */
package z9.db

import org.joda.time.DateTime
import z9.om.credholder.CredHolder
import z9.om.dev.Dev
import z9.om.dev.types.Controller
import z9.om.evt.Evt
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtCode
import z9.om.evt.EvtCodeAndSubCode
import z9.om.evt.EvtCredHolderRef
import z9.om.evt.EvtDevRef

class EvtBuilder private constructor(evtCode: String) {
    constructor(evtCode: EvtCode) : this(evtCode.name)
    constructor(evtCode: EvtCodeAndSubCode) : this(evtCode.name)

    val evt = Evt().also { it.evtCode = evtCode }

    fun externalId(value: String) = apply { evt.externalId = value }
    fun externalEvtCodeId(value: String) = apply { evt.externalEvtCodeId = value }
    fun externalEvtCodeText(value: String) = apply { evt.externalEvtCodeText = value }
    fun externalSubCodeId(value: String) = apply { evt.externalSubCodeId = value }
    fun externalSubCodeText(value: String) = apply { evt.externalSubCodeText = value }
    fun hwDateTime_CheckAccuracy(value: DateTime) = apply { evt.hwDate = value.toDate() }
    fun evtDevRef(ref: EvtDevRef) = apply { evt.evtDevRef = ref }
    fun evtControllerRef(ref: EvtDevRef) = apply { evt.evtControllerRef = ref }
    fun evtCredHolderRef(ref: EvtCredHolderRef) = apply { evt.evtCredHolderRef = ref }
    fun evtAccountRef(ref: EvtAccountRef?) = apply { evt.evtAccountRef = ref }

    /** The device the event is about, and the controller it hangs off when there is one. */
    fun dev(dev: Dev) = apply {
        evt.evtDevRef = EvtDevRef(dev)
        (if (dev is Controller) dev else dev.physicalParent as? Controller)?.let { evt.evtControllerRef = EvtDevRef(it) }
    }

    fun credHolder(credHolder: CredHolder) = apply {
        evt.evtCredHolderRef = EvtCredHolderRef().also {
            it.unid = credHolder.unid
            it.idNum = credHolder.idNum
            it.name = listOfNotNull(credHolder.first, credHolder.last).joinToString(" ")
        }
    }
}
