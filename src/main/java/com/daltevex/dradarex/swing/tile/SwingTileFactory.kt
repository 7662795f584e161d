package com.daltevex.dradarex.swing.tile

import com.dradarex.tile.Tile
import com.dradarex.tile.TileFactoryInfo
import com.dradarex.tile.TileListener
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO

/**
 * Loads the tiles of [info] over HTTP on a pool of daemon threads, keeps them in a cache and tells
 * its [TileListener]s when a tile has loaded. A tile that fails to load stays not loaded.
 */
open class SwingTileFactory(val info: TileFactoryInfo) {
    private val cache = ConcurrentHashMap<Triple<Int, Int, Int>, Tile>()
    private val listeners = CopyOnWriteArrayList<TileListener>()
    private val pool = ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS, LinkedBlockingQueue()) { r ->
        Thread(r, "tile-loader").apply { isDaemon = true }
    }.apply { allowCoreThreadTimeOut(true) }

    /**
     * Returns the tile at ([x], [y]) of [zoom], loading it if it is not cached yet; null when [y]
     * is off the grid, or [x] is and [wrap] is off (with [wrap], x is taken modulo 2^zoom).
     */
    fun getTile(x: Int, y: Int, zoom: Int, wrap: Boolean): Tile? {
        val n = 1 shl zoom
        if (y < 0 || y >= n) return null
        val tileX = when {
            x in 0 until n -> x
            wrap -> Math.floorMod(x, n)
            else -> return null
        }
        val key = Triple(zoom, tileX, y)
        cache[key]?.let { return it }
        val tile = Tile(tileX, y, zoom)
        val cached = cache.putIfAbsent(key, tile)
        if (cached != null) return cached
        pool.execute { load(key, tile) }
        return tile
    }

    private fun load(key: Triple<Int, Int, Int>, tile: Tile) {
        // Tiles dropped from the cache before their turn are not fetched.
        if (cache[key] !== tile) return
        val image = try {
            val connection = URI(info.getTileUrl(tile.x, tile.y, tile.zoom)).toURL().openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000
            connection.setRequestProperty("User-Agent", "DradaRex")
            try {
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    createImage(connection.inputStream.use { it.readBytes() })
                } else {
                    null
                }
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            null
        }
        if (image != null) {
            tile.image = image
            listeners.forEach { it.tileLoaded(tile) }
        }
    }

    /**
     * Decodes the bytes of a tile.
     */
    open fun createImage(bimg: ByteArray?): BufferedImage? {
        return bimg?.let { ImageIO.read(ByteArrayInputStream(it)) }
    }

    fun clearCache() {
        cache.clear()
    }

    fun addTileListener(listener: TileListener) {
        listeners.add(listener)
    }

    fun removeTileListener(listener: TileListener) {
        listeners.remove(listener)
    }

    fun setThreadPoolSize(size: Int) {
        // The maximum may never be below the core size, so the order depends on the direction.
        if (size > pool.maximumPoolSize) {
            pool.maximumPoolSize = size
            pool.corePoolSize = size
        } else {
            pool.corePoolSize = size
            pool.maximumPoolSize = size
        }
    }
}
