/*
 * Builds the unsaved objects for a new SALTO Spaces integration controller from the template
 * parameters. The nested factory supplies default parameters and creates the template data
 * instance. `generateData` then dispatches on the template type, and only the
 * integration-controller type produces anything. The controller is configured from the parameters
 * plus fixed integration settings and linked to a Site, which is either loaded, created fresh or
 * left unset. The returned list holds any newly created Site first and the controller last.
 */
package z9.platform.salto.spaces

import java.util.ArrayList

import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.Logger
import org.hibernate.Session
import org.joda.time.DateTimeZone

import z9.db.DbFacade
import z9.db.UniqueNameHelper
import z9.db.importexport.demodata.DevCreationTemplateData
import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.db.importexport.demodata.DevCreationTemplateDataResult
import z9.drivers.spcore.SpCoreDriverHelper
import z9.license.LicenseFacade
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.Node
import z9.om.Site
import z9.om.api.DevCreationTemplateParams
import z9.om.api.DevCreationTemplateType
import z9.om.cred.datalayout.DataLayout
import z9.om.dev.Dev
import z9.om.dev.DevAuthenticationType
import z9.om.dev.DevMod
import z9.om.dev.DevPlatform
import z9.om.dev.DevSubType
import z9.om.dev.DevUse
import z9.om.dev.types.Controller
import z9.om.evt.EvtSiteRef
import z9.presentation.StringFormatter
import z9.util.NullSafe
import z9.xml.SiteRef

/**
 * Creates a [Controller] device for SALTO Spaces integration.
 * The SALTO Spaces server URL and credentials are configured on the Controller.
 */
@NoObfuscate(reason = NoObfuscateReason.EXTERNAL)
class DevCreationTemplateData_SALTO_SPACES(
    nodeId: Long?,
    language: String?,
    devCreationTemplateParams: DevCreationTemplateParams,
    private val dataLayouts: List<DataLayout>
) : DevCreationTemplateData(nodeId, language, devCreationTemplateParams) {

    /**
     * Every parameter set this factory creates starts with username/password authentication; other
     * fields stay at the `DevCreationTemplateParams` defaults for the given type.
     */
    class Factory : DevCreationTemplateDataFactory {
        override fun createDevCreationTemplateParams(type: DevCreationTemplateType): DevCreationTemplateParams {
            val info = DevCreationTemplateParams(type)
            info.authenticationType = DevAuthenticationType.USERNAME_PASSWORD
            return info
        }

        override fun createTemplateData(
            nodeId: Long, language: String,
            devCreationTemplateParams: DevCreationTemplateParams,
            dataLayouts: List<DataLayout>
        ): DevCreationTemplateData {
            return DevCreationTemplateData_SALTO_SPACES(
                nodeId,
                language,
                devCreationTemplateParams,
                dataLayouts
            )
        }
    }

    @Throws(Exception::class)
    override fun generateData(
        session: Session, node: Node,
        parentDev: Dev, account: Account?
    ): DevCreationTemplateDataResult {
        // Door templates are rejected with `UnsupportedOperationException`, and any other type
        // with `IllegalArgumentException`, so only the controller type yields objects.
        return when (devCreationTemplateParams.type) {
            DevCreationTemplateType.IO_CONTROLLER_SALTO_SPACES_INTEGRATION ->
                generateDataController(session, node, parentDev, account)
            DevCreationTemplateType.DOOR_SALTO_SPACES ->
                throw UnsupportedOperationException("SALTO Spaces doors are auto-imported by the driver during sync; they are not created via template.")
            else -> throw IllegalArgumentException(
                "Unknown/unsupported DevCreationTemplateType: "
                        + devCreationTemplateParams.type
            )
        }
    }

    @Throws(Exception::class)
    private fun generateDataController(
        session: Session, node: Node?,
        parentDev: Dev, account: Account?
    ): DevCreationTemplateDataResult {
        // The platform license check runs before any object is built.
        LicenseFacade.verifyDevPlatform(DevPlatform.SALTO_SPACES, account)
        val f = StringFormatter.INSTANCE(language)
        val result = ArrayList<Any>()

        val controller = Controller()
        controller.devConfig.devCreationTemplateType = devCreationTemplateParams.type
        // The parameters are applied first, so every assignment below overrides them; only name,
        // time zone and daylight-savings flag keep a value the parameters supplied.
        devCreationTemplateParams.applyTo(controller, session)
        controller.isEnabled = true
        controller.devMod = DevMod.IO_CONTROLLER_SALTO_SPACES_INTEGRATION
        // With no name from the parameters, the formatted name of the device mode is used in the
        // caller's language.
        if (controller.name == null) controller.name = f.devModToStr(controller.devMod)
        controller.devSubType = controller.devMod.devSubType
        controller.controllerConfig.devCreationTemplateType = devCreationTemplateParams.type
        controller.devUse = DevUse.IO_CONTROLLER_SECONDARY
        controller.devSubType = DevSubType.IO_CONTROLLER_INTEGRATION
        controller.physicalParent = parentDev
        controller.node = node
        controller.account = account
        if (controller.timeZone == null)
            // The controller's time zone is looked up with the JVM default zone id passed as the
            // fallback argument, and the result is mapped to the controller-preferred id.
            controller.timeZone = SpCoreDriverHelper.mapTimeZoneIdToControllerPreferred(
                DbFacade.getTimeZone(
                    controller,
                    DateTimeZone.getDefault().id
                )
            )
        if (controller.ignoreDaylightSavings == null)
            controller.ignoreDaylightSavings = false
        controller.controllerConfig.language = language
        controller.controllerConfig.devInitiatesConnection = false
        // Uniqueness is enforced only after the final name has been chosen above.
        UniqueNameHelper.ensureNameUnique_Dev(controller, session)

        // Handle Site
        val siteParams: EvtSiteRef? = devCreationTemplateParams.site
        // A site reference with a unid loads an existing Site and fails if none is found; a
        // reference without a unid creates a new Site; no reference leaves the controller without
        // a site.
        if (siteParams != null && siteParams.unid != null) {
            val site: Site = session.get(Site::class.java, siteParams.unid) ?: throw IllegalStateException(
                "Unable to load Site by unid from $siteParams"
            )
            // When an account is given, the loaded site must have an account with the same unid; a
            // site with no account also fails this check.
            if (account != null && (site.account == null || !NullSafe.equals(
                    site.account.unid,
                    account.unid
                ))
            )
                // `require(false)` always throws `IllegalArgumentException` with this message.
                require(false) { "Site ${SiteRef(site)} does not belong to account" }
            logger.info("Loaded ${SiteRef(site)}")
            controller.site = site
        } else if (siteParams != null) {
            // A new Site gets the JVM default time zone id, not the controller's time zone
            // computed above.
            val newSite = Site()
            newSite.devPlatform = DevPlatform.SALTO_SPACES
            var siteName = siteParams.name
            if (siteName == null) {
                siteName = "SALTO Spaces Site"
            }
            newSite.name = siteName
            newSite.externalId = siteParams.externalId
            newSite.account = account
            newSite.timeZone = DateTimeZone.getDefault().id
            logger.info("Created Site name=" + newSite.name + " externalId=" + newSite.externalId)
            // The new Site is added before the controller, so a caller processing the result in
            // order sees the site before the device that references it.
            result.add(newSite)
            controller.site = newSite
        } else {
            logger.warn("No site provided -- the SALTO Spaces server URL and credentials must be configured on the Controller before the driver can connect.")
        }
        // The controller is always the last element of the result, whichever site branch was
        // taken.
        result.add(controller)
        return DevCreationTemplateDataResult(result)
    }

    companion object {
        private val logger: Logger = LogManager.getLogger(DevCreationTemplateData_SALTO_SPACES::class.java)
    }
}
