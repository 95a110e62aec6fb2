/* Stand-in for the z9 host platform (not part of the driver): host enum, the values the driver uses */
package z9.om.dev.state

enum class CommState { ONLINE, OFFLINE }
