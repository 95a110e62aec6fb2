/* Stand-in for the z9 host platform (not part of the driver): host enum, the values the driver uses */
package z9.om.sched

enum class SchedDay { MON, TUES, WED, THUR, FRI, SAT, SUN }
