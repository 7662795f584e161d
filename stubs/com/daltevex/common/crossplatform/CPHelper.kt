// Stand-in for the maker's com.daltevex.common.crossplatform library: timers, thread pools and
// type checks on the JDK.
package com.daltevex.common.crossplatform

import com.daltevex.common.timer.CPTimer
import com.daltevex.common.timer.CPTimerListener
import java.util.concurrent.ExecutorService
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

class CPHelper private constructor() {
    /**
     * A timer that calls the listener `delay` ms after it is (re)started; it repeats unless
     * singleShot.
     */
    fun createTimer(name: String, delay: Int, singleShot: Boolean, listener: CPTimerListener): CPTimer =
        CPTimer(name, delay, singleShot, listener)

    /**
     * A pool of daemon threads named after `name`: corePoolSize threads stay, up to
     * maximumPoolSize run at once (extra threads end after a minute idle), and a task that finds
     * all of them busy runs on the thread that submits it.
     */
    fun newFixedThreadPool(name: String, corePoolSize: Int, maximumPoolSize: Int): ExecutorService {
        val count = AtomicInteger()
        return ThreadPoolExecutor(corePoolSize, max(corePoolSize, max(maximumPoolSize, 1)), 60L, TimeUnit.SECONDS, SynchronousQueue(), { runnable ->
            Thread(runnable, "$name-${count.incrementAndGet()}").apply { isDaemon = true }
        }, ThreadPoolExecutor.CallerRunsPolicy())
    }

    /**
     * True for Number and its subclasses and for the primitive number types.
     */
    fun isNumericType(type: Class<*>?): Boolean =
        type != null && (Number::class.java.isAssignableFrom(type) || type in primitiveNumbers)

    companion object {
        private val instance = CPHelper()

        private val primitiveNumbers = setOf(
            java.lang.Byte.TYPE, java.lang.Short.TYPE, java.lang.Integer.TYPE,
            java.lang.Long.TYPE, java.lang.Float.TYPE, java.lang.Double.TYPE
        )

        @JvmStatic
        fun getInstance(): CPHelper = instance
    }
}
