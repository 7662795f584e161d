package com.dradarex.tile

import java.awt.image.BufferedImage

/**
 * A source of web-map tiles: its name, zoom range, tile size and the URL template of a tile,
 * in which `{z}`, `{x}` and `{y}` stand for the zoom level, the column and the row.
 *
 * When the system property [TILES_PROPERTY] holds a base URL (such as http://localhost:8090),
 * every source is read from `<base>/<name>/<z>/<x>/<y>.png` instead.
 */
open class TileFactoryInfo(
    val name: String,
    val minimumZoomLevel: Int,
    val maximumZoomLevel: Int,
    val urlTemplate: String,
    val tileSize: Int = 256
) {
    open fun getTileUrl(x: Int, y: Int, zoom: Int): String {
        val base = System.getProperty(TILES_PROPERTY)?.trimEnd('/')
        val template = if (base.isNullOrEmpty()) urlTemplate else "$base/$name/{z}/{x}/{y}.png"
        return template
            .replace("{z}", zoom.toString())
            .replace("{x}", x.toString())
            .replace("{y}", y.toString())
    }

    companion object {
        const val TILES_PROPERTY = "dradarex.tiles"
    }
}

class OSMTileFactoryInfo : TileFactoryInfo("osm", 0, 19, "https://tile.openstreetmap.org/{z}/{x}/{y}.png")

class CartoDBLightTileFactoryInfo : TileFactoryInfo("light", 0, 20, "https://a.basemaps.cartocdn.com/light_all/{z}/{x}/{y}.png")

class CartoDBDarkTileFactoryInfo : TileFactoryInfo("dark", 0, 20, "https://a.basemaps.cartocdn.com/dark_all/{z}/{x}/{y}.png")

/**
 * The tile at column [x] and row [y] of zoom level [zoom]. Its [image] is set once it has loaded.
 */
class Tile(val x: Int, val y: Int, val zoom: Int) {
    @Volatile
    var image: BufferedImage? = null
        internal set

    fun isLoaded(): Boolean = image != null
}

interface TileListener {
    fun tileLoaded(tile: Tile?)
}
