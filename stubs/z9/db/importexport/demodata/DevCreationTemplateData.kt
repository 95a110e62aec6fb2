/* Stand-in for the z9 host platform (not part of the driver): device creation from a template, as the host's import runs it. */
package z9.db.importexport.demodata

import org.hibernate.Session
import z9.om.Account
import z9.om.Node
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev

abstract class DevCreationTemplateData(
    val nodeId: Long?,
    val language: String?,
    val devCreationTemplateParams: DevCreationTemplateParams
) {
    abstract fun generateData(session: Session, node: Node, parentDev: Dev, account: Account?): DevCreationTemplateDataResult
}

interface DevCreationTemplateDataFactory {
    fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams

    fun createTemplateData(
        nodeId: Long, language: String,
        devCreationTemplateParams: DevCreationTemplateParams,
        dataLayouts: List<DataLayout>
    ): DevCreationTemplateData
}

/** The objects a template made, for the host to save. */
class DevCreationTemplateDataResult(val objects: List<Any>)
