// Stand-in for the maker's com.daltevex.common.timer library: a timer on javax.swing.Timer
// (its listener runs on the Swing event thread).
package com.daltevex.common.timer

interface CPTimerListener {
    fun timerTriggered()
}

class CPTimer(name: String, delay: Int, singleShot: Boolean, listener: CPTimerListener) {
    private val timer = javax.swing.Timer(delay) { listener.timerTriggered() }.apply {
        actionCommand = name
        isRepeats = !singleShot
    }

    /**
     * Starts the delay again, so calls closer together than the delay make one trigger.
     */
    fun restart() = timer.restart()
}
