/* Stand-in for the z9 host platform (not part of the driver): options of a momentary unlock. */
package z9.om.dev.actions

class DoorMomentaryUnlockDevActionParams
