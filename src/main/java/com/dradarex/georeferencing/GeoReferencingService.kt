/*
 * Defines where each row lies on the map and how callers learn that this has changed. A service
 * turns a row into a geometry, and a factory offers the services that fit a frame, one of them as
 * the default. AbstractGeoReferencingService keeps the listener list that subclasses notify.
 */
package com.dradarex.georeferencing

import org.locationtech.jts.geom.Geometry
import org.mkui.component.CPComponent

/**
 * Gives each row its geometry in longitude/latitude.
 */
interface GeoReferencingService<R> {
    fun isValid(): Boolean

    fun isPointGeometry(): Boolean

    fun getGeometry(row: R): Geometry?

    fun addGeoReferencingServiceListener(l: GeoReferencingServiceListener)

    fun removeGeoReferencingServiceListener(l: GeoReferencingServiceListener)
}

interface GeoReferencingServiceListener {
    fun geoReferencingServiceChanged()
}

/**
 * The geo-referencing services that fit a data frame.
 */
interface GeoReferencingServiceFactory<R, C> {
    fun getDefault(): GeoReferencingService<R>

    fun getGeoReferencingServices(): List<GeoReferencingService<R>>
}

/**
 * Keeps the service's listeners.
 */
abstract class AbstractGeoReferencingService<R> : GeoReferencingService<R> {
    private val listeners = mutableListOf<GeoReferencingServiceListener>()

    abstract val editor: CPComponent?

    override fun addGeoReferencingServiceListener(l: GeoReferencingServiceListener) {
        listeners.add(l)
    }

    override fun removeGeoReferencingServiceListener(l: GeoReferencingServiceListener) {
        listeners.remove(l)
    }

    protected fun notifyGeoReferencingServiceChanged() {
        // The loop runs over a copy, so listeners may unregister during the call.
        for (l in listeners.toList()) {
            l.geoReferencingServiceChanged()
        }
    }
}
