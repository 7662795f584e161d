// Stand-in for the maker's com.daltevex.common.concurrent library: the JDK's executor, and a
// helper that runs a range of indices in chunks on it.
package com.daltevex.common.concurrent

import java.util.concurrent.Future
import kotlin.math.min

typealias ExecutorService = java.util.concurrent.ExecutorService

object Runtime {
    fun getRuntime(): java.lang.Runtime = java.lang.Runtime.getRuntime()

    /**
     * Calls body(chunkFrom, chunkTo) for chunks that split [from, to): one chunk per processor on
     * the executor, returning when all are done, or the whole range at once on this thread when
     * not multithreaded or there is no executor.
     */
    fun run(from: Int, to: Int, multithreaded: Boolean, executor: ExecutorService?, body: (Int, Int) -> Unit) {
        if (to <= from) {
            return
        }
        if (!multithreaded || executor == null) {
            body(from, to)
            return
        }
        val chunk = (to - from + getRuntime().availableProcessors() - 1) / getRuntime().availableProcessors()
        val futures = ArrayList<Future<*>>()
        for (start in from until to step chunk) {
            futures.add(executor.submit(Runnable { body(start, min(start + chunk, to)) }))
        }
        futures.forEach { it.get() }
    }
}
