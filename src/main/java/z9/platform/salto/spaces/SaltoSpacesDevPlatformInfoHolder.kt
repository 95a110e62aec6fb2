/*
 * Supplies the SALTO_SPACES platform info, which is built once in the companion object and
 * returned by every read of instance.
 */
package z9.platform.salto.spaces

import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform
import z9.platform.DevPlatformInfo
import z9.platform.DevPlatformInfoBuilder
import z9.platform.DevPlatformInfoHolder

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class SaltoSpacesDevPlatformInfoHolder : DevPlatformInfoHolder {
    /**
     * Every call returns the same shared object.
     */
    override val instance: DevPlatformInfo
        get() = INSTANCE

    companion object {
        /**
         * Both template types register the same Factory class, so the integration controller and
         * the door are created through one factory.
         */
        private val INSTANCE: DevPlatformInfo = DevPlatformInfoBuilder(DevPlatform.SALTO_SPACES)
            .add(
                DevCreationTemplateType.IO_CONTROLLER_SALTO_SPACES_INTEGRATION,
                DevCreationTemplateData_SALTO_SPACES.Factory::class.java
            )
            .add(
                DevCreationTemplateType.DOOR_SALTO_SPACES,
                DevCreationTemplateData_SALTO_SPACES.Factory::class.java
            )
            .build()
    }
}
