/* Stand-in for the z9 host platform (not part of the driver): marks classes the host loads by reflection */
package z9.obfuscation

annotation class NoObfuscate(val reason: NoObfuscateReason)
