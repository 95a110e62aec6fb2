/* Stand-in for the z9 host platform (not part of the driver): host enum, the values the driver uses */
package z9.om.cred.priv

enum class PrivType { DOOR, ROLE, OTHER }
