/* Stand-in for the z9 host platform (not part of the driver): what schedules a device can hold. */
package z9.drivers

import z9.om.sched.Sched

object SchedHardwareSupport {
    /** A basic weekly schedule: elements that each name days or holidays. */
    fun requireBasicWeeklySched(sched: Sched) {
        require(sched.elements.all { it.schedDays.isNotEmpty() || it.isHolidays }) {
            "Sched ${sched.name} is not a basic weekly schedule"
        }
    }
}
