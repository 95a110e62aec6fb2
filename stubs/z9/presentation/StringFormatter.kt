/* Stand-in for the z9 host platform (not part of the driver): display names. */
package z9.presentation

import z9.om.dev.DevMod

class StringFormatter private constructor() {
    fun devModToStr(devMod: DevMod): String =
        devMod.name.lowercase().split('_').joinToString(" ") { it.replaceFirstChar(Char::uppercase) }

    companion object {
        @JvmStatic
        fun INSTANCE(language: String?) = StringFormatter()
    }
}
