/* Stand-in for the z9 host platform (not part of the driver): what the host knows of a device platform: its template types and their factories. */
package z9.platform

import z9.db.importexport.demodata.DevCreationTemplateDataFactory
import z9.om.api.DevCreationTemplateType
import z9.om.dev.DevPlatform

interface DevPlatformInfoHolder {
    val instance: DevPlatformInfo
}

class DevPlatformInfo(
    val devPlatform: DevPlatform,
    val templateFactories: Map<DevCreationTemplateType, Class<out DevCreationTemplateDataFactory>>
) {
    fun createTemplateFactory(type: DevCreationTemplateType): DevCreationTemplateDataFactory =
        (templateFactories[type] ?: throw IllegalArgumentException("$devPlatform has no template $type"))
            .getDeclaredConstructor().newInstance()
}

class DevPlatformInfoBuilder(private val devPlatform: DevPlatform) {
    private val templateFactories = LinkedHashMap<DevCreationTemplateType, Class<out DevCreationTemplateDataFactory>>()

    fun add(type: DevCreationTemplateType, factory: Class<out DevCreationTemplateDataFactory>) =
        apply { templateFactories[type] = factory }

    fun build() = DevPlatformInfo(devPlatform, templateFactories)
}
