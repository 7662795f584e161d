/*
 * Tests tile rendering against a local tile server. Each test starts the server, points the tile
 * source property at it and restores the earlier value afterward. The view test paints repeatedly
 * until tiles loaded in the background arrive, then compares pixels with tiles fetched straight
 * from the server, through a theme switch, the black-and-white effect, the grid and tiles turned
 * off. The remaining tests cover the factory's caching, wrapping and range checks, and the tile
 * and Mercator conversions against their inverses.
 */
package com.dradarex

import com.daltevex.dradarex.swing.SwingDradaRexView
import com.daltevex.dradarex.swing.tile.SwingTileFactory
import com.dradarex.AbstractDradaRexView.Companion.getTileX
import com.dradarex.AbstractDradaRexView.Companion.getTileY
import com.dradarex.AbstractDradaRexView.Companion.lat2y
import com.dradarex.AbstractDradaRexView.Companion.tile2lat
import com.dradarex.AbstractDradaRexView.Companion.tile2lon
import com.dradarex.AbstractDradaRexView.Companion.y2lat
import com.dradarex.DradaRexView.TileEffect
import com.dradarex.tile.CartoDBDarkTileFactoryInfo
import com.dradarex.tile.Tile
import com.dradarex.tile.TileFactoryInfo
import com.dradarex.tile.TileListener
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.net.URI
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import kotlin.math.abs
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.mkui.graphics.colortheme.DarkColorTheme

class TilesTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    /**
     * The tile property's value before any test, put back after each one.
     */
    private val configured = System.getProperty(TileFactoryInfo.TILES_PROPERTY)

    @BeforeEach
    fun startServer() {
        server = tileserver.startTileServer(0)
        // The base URL uses the port the started server reports as its address.
        base = "http://localhost:${server.address.port}"
        System.setProperty(TileFactoryInfo.TILES_PROPERTY, base)
    }

    @AfterEach
    fun stopServer() {
        System.setProperty(TileFactoryInfo.TILES_PROPERTY, configured)
        server.stop(0)
    }

    private fun tile(source: String, z: Int, x: Int, y: Int): BufferedImage = ImageIO.read(URI("$base/$source/$z/$x/$y.png").toURL())

    /**
     * Tiles load in the background: paints until [done] holds, for at most 5 s.
     */
    private fun paintUntil(view: SwingDradaRexView<*, *, *>, done: (BufferedImage) -> Boolean): BufferedImage {
        // Repaints every 20 ms until the predicate holds or 5 s pass, and returns the last image
        // either way, so a timeout surfaces as a failing assertion afterward.
        val end = System.currentTimeMillis() + 5000
        var image = paint(view)
        while (!done(image) && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            image = paint(view)
        }
        return image
    }

    /**
     * The 256 px square of [image] at (x0, y0) holds [tile] with each grey level v drawn as [level](v).
     */
    private fun assertTileAt(image: BufferedImage, tile: BufferedImage, x0: Int, y0: Int, level: (Int) -> Int = { it }) {
        for (y in 0 until 256) for (x in 0 until 256) {
            // The source tile's low byte is taken as its grey level and mapped through level.
            val expected = level(tile.getRGB(x, y) and 0xFF)
            val actual = image.getRGB(x0 + x, y0 + y)
            // All three channels must equal the low byte and alpha must be 255, so the pixel is
            // opaque grey; its level may be off by 1 for rounding.
            assertTrue(abs((actual and 0xFF) - expected) <= 1 && actual == (actual and 0xFF) * 0x010101 or (0xFF shl 24)) {
                "pixel ${x0 + x},${y0 + y}: ${Integer.toHexString(actual)}, expected grey $expected"
            }
        }
    }

    @Test
    fun tilesAtTheZoomThatFitsFollowTheThemeEffectGridAndSwitch() {
        // Rows at three of the world's corners, off screen, so that the model spans the whole world.
        val view = viewOf(modelOf(placesFrame(-80.0 to -170.0, 80.0 to -170.0, -80.0 to 170.0)), 512, 512)
        // Longitude 0..180 and Mercator y 0..180 (tile 1/1/0) on 512 px: zoom 2 puts 256 px tiles 1:1.
        view.zoom(false, 0.0, 180.0, 0.0, 180.0)
        // Zoom 2 has four columns and four rows, so the north-east quarter on screen is columns
        // 2..3 of rows 0..1, each a 256 px square.
        val light = tile("light", 2, 2, 0)
        val tiles = listOf(2 to 0, 3 to 0, 2 to 1, 3 to 1)
        // Waits until pixel (44,44) of each of the four squares shows the light tile's value at
        // that spot.
        var image = paintUntil(view) { image -> tiles.all { (x, y) -> image.getRGB((x - 2) * 256 + 44, y * 256 + 44) == light.getRGB(44, 44) } }
        for ((x, y) in tiles) {
            assertTileAt(image, tile("light", 2, x, y), (x - 2) * 256, y * 256)
        }

        view.colorTheme.value = DarkColorTheme()
        // A view not yet in a parent takes the theme's own background.
        val theme = DarkColorTheme()
        assertEquals(theme.background, SwingDradaRexView<Int, String, String>().apply { colorTheme.value = theme }.nativeComponent.background)
        val dark = tile("dark", 2, 2, 0)
        // After the switch to the dark theme, waits until the first square shows the dark tile.
        image = paintUntil(view) { it.getRGB(44, 44) == dark.getRGB(44, 44) }
        assertTileAt(image, dark, 0, 0)

        // Grey, and on a dark theme inverted into a dark band: v -> 127 - v / 2.
        view.tileEffect.value = TileEffect.BlackWhite
        // For example, a dark tile level of 40 paints as 127 - 20 = 107.
        image = paintUntil(view) { it.getRGB(44, 44) and 0xFF == 127 - (dark.getRGB(44, 44) and 0xFF) / 2 }
        assertTileAt(image, dark, 0, 0) { 127 - it / 2 }

        // The grid draws the tile's border and its "x, y, zoom" at its top-left corner.
        view.drawTileGrid.value = true
        val plain = image
        // Pixel (200,200) is clear of the grid lines and label, so a match there shows that the
        // tiles are painted again.
        image = paintUntil(view) { it.getRGB(200, 200) == plain.getRGB(200, 200) }
        // x 1 lies on the left border of the square starting at screen x 0, and the label falls
        // within x 10..40 and y 8..24.
        assertNotEquals(plain.getRGB(1, 200), image.getRGB(1, 200))
        assertTrue((10..40).any { x -> (8..24).any { y -> plain.getRGB(x, y) != image.getRGB(x, y) } })

        view.drawTiles.value = false
        image = paint(view)
        val background = view.nativeComponent.background.rgb
        // With tiles off, tile interiors, the border, the label area and a far pixel all show the
        // component background.
        assertTrue(listOf(44 to 44, 1 to 200, 20 to 16, 300 to 300).all { (x, y) -> image.getRGB(x, y) == background })
        assertNotEquals(light.getRGB(44, 44), background)
    }

    @Test
    fun tileFactoryLoadsCachesAndWrapsTiles() {
        val factory = SwingTileFactory(CartoDBDarkTileFactoryInfo())
        val loaded = LinkedBlockingQueue<Tile>()
        factory.addTileListener(object : TileListener {
            override fun tileLoaded(tile: Tile?) {
                loaded.add(tile)
            }
        })
        // Column -1 wraps to the last column, 1 at zoom 1.
        val tile = factory.getTile(-1, 0, 1, true)!!
        assertEquals(1, tile.x)
        // The listener receives the very tile instance that getTile returned.
        assertSame(tile, loaded.poll(5, TimeUnit.SECONDS))
        assertTileAt(tile.image!!, tile("dark", 1, 1, 0), 0, 0)
        // A second request for the wrapped column returns the cached instance.
        assertSame(tile, factory.getTile(1, 0, 1, false))

        // With the flag false, column 2 and column -1 return null; row 2 is beyond zoom 1's two
        // rows and returns null even with loading requested, and none of these reports a load.
        assertNull(factory.getTile(2, 0, 1, false))
        assertNull(factory.getTile(-1, 0, 1, false))
        assertNull(factory.getTile(0, 2, 1, true))
        assertNull(loaded.poll(100, TimeUnit.MILLISECONDS))
    }

    @Test
    fun tileIndicesAndMercatorYMatchTheirInverses() {
        // Zoom 1 splits the world into two columns and two rows, so longitude 0 and latitude 0
        // start column 1 and row 1.
        assertEquals(1, getTileX(0.0, 1))
        assertEquals(0, getTileX(-180.0, 3))
        assertEquals(1, getTileY(0.0, 1))
        assertEquals(0, getTileY(85.0, 1))
        for ((lon, lat) in listOf(2.35 to 48.86, -77.04 to 38.9, 149.13 to -35.28, -179.9 to -85.0, 179.9 to 85.0)) {
            for (z in 0..18) {
                val x = getTileX(lon, z)
                val y = getTileY(lat, z)
                // Each index must bracket its coordinate, with the west edge inclusive for
                // longitude and the north edge inclusive for latitude, because rows count
                // southward.
                assertTrue(tile2lon(x, z) <= lon && lon < tile2lon(x + 1, z), "lon $lon at zoom $z")
                assertTrue(tile2lat(y + 1, z) < lat && lat <= tile2lat(y, z), "lat $lat at zoom $z")
                // Tile rows are evenly spaced in Mercator y, from 180 at the north edge to -180.
                assertEquals(180 - 360.0 * y / (1 shl z), lat2y(tile2lat(y, z)), 1e-9)
            }
        }
        assertEquals(0.0, lat2y(0.0), 1e-12)
        assertEquals(85.0511287798, y2lat(180.0), 1e-9)
        for (lat in -85..85 step 5) {
            assertEquals(lat.toDouble(), y2lat(lat2y(lat.toDouble())), 1e-9)
            assertEquals(-lat2y(lat.toDouble()), lat2y(-lat.toDouble()), 1e-9)
        }
    }
}
