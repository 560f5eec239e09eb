// Stand-in for Media3's Timeline (outside code, not served): one window of a known or unset (C.TIME_UNSET)
// duration in µs, holding one period.
package app.task

open class Timeline(val durationUs: Long) {
    open fun isEmpty(): Boolean = false

    /** Fills [period] for the period [uid]: each window holds one period, starting where the window starts. */
    fun fillPeriod(uid: Any?, period: Period): Period {
        // Ignores uid, which Media3's getPeriodByUid looks up.
        period.positionInWindowUs = 0L
        return period
    }

    class Period {
        var positionInWindowUs = 0L
    }
}
