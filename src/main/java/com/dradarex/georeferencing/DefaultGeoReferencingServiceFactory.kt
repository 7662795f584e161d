/*
 * Builds and caches one factory per data frame, each holding a lat/lon service and a geometry
 * service created in that order. getInstance builds a factory only the first time a frame is
 * requested, and getDefault returns the first service that reports itself valid.
 */
package com.dradarex.georeferencing

import org.molap.dataframe.DataFrame

class DefaultGeoReferencingServiceFactory<R, C> protected constructor(dataFrame: DataFrame<R, C, *>) : GeoReferencingServiceFactory<R, C> {
    private val entries = mutableListOf<GeoReferencingService<R>>()

    init {
        val services = createServices(dataFrame)
        entries.addAll(services.toList())
    }

    protected fun createServices(dataFrame: DataFrame<R, C, *>): Array<GeoReferencingService<R>> {
        return arrayOf<GeoReferencingService<R>>(LatLonGeoReferencingService(dataFrame), GeometryGeoReferencingService(dataFrame))
    }

    override fun getDefault(): GeoReferencingService<R> {
        for (entry in entries) {
            if (entry.isValid()) {
                return entry
            }
        }
        // If no service is valid, this falls back to the lat/lon service, which createServices
        // puts first.
        return entries[0]
    }

    override fun getGeoReferencingServices(): List<GeoReferencingService<R>> {
        return entries
    }

    companion object {
        /**
         * Keyed by each frame's equals and hashCode, and entries are never removed.
         */
        private val ourInstances: MutableMap<DataFrame<*, *, *>, GeoReferencingServiceFactory<*, *>> = java.util.HashMap<DataFrame<*, *, *>, GeoReferencingServiceFactory<*, *>>()
        fun <R, C> getInstance(dataFrame: DataFrame<R, C, *>): GeoReferencingServiceFactory<*, *> {
            if (!ourInstances.containsKey(dataFrame)) {
                val factory = DefaultGeoReferencingServiceFactory(dataFrame)
                ourInstances[dataFrame] = factory
            }
            return ourInstances[dataFrame]!!
        }
    }
}
