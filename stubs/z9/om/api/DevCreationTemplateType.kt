/* Stand-in for the z9 host platform (not part of the driver): host enum, the values the driver uses */
package z9.om.api

enum class DevCreationTemplateType { IO_CONTROLLER_SALTO_SPACES_INTEGRATION, DOOR_SALTO_SPACES, IO_CONTROLLER_OTHER }
