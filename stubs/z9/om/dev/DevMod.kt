/* Stand-in for the z9 host platform (not part of the driver): device models with their sub type */
package z9.om.dev

enum class DevMod(val devSubType: DevSubType) {
    IO_CONTROLLER_SALTO_SPACES_INTEGRATION(DevSubType.IO_CONTROLLER_INTEGRATION),
    DOOR_SALTO_SPACES(DevSubType.DOOR),
    DEV_GROUP_SALTO_SPACES(DevSubType.DEV_GROUP),
    DEV_GROUP(DevSubType.DEV_GROUP)
}
