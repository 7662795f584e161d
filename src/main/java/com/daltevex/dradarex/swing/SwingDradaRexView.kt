/*
 * Shows a map in Swing by stacking the inherited canvas (and, when needed, a license label) in one
 * layered pane, with a tile layer on the canvas that draws images from a SwingTileFactory. Any
 * property change builds a new tile factory, recreates the overplots and schedules an update; a
 * ColorTheme change also reapplies colors and clears the tile cache. A shared TileListener
 * repaints whenever a tile finishes loading, so tiles that arrive later replace the gaps left for
 * unloaded ones. Screen-transform changes, resizes and showing changes also restart the timer or
 * repaint. When drawing, the zoom level and tile index range come from the world rectangle that is
 * visible through the screen transform.
 */
package com.daltevex.dradarex.swing

import com.dradarex.AbstractDradaRexView
import com.dradarex.DradaRexView
import com.dradarex.tile.CartoDBDarkTileFactoryInfo
import com.dradarex.tile.CartoDBLightTileFactoryInfo
import com.dradarex.tile.OSMTileFactoryInfo
import com.dradarex.tile.Tile
import com.dradarex.tile.TileFactoryInfo
import com.dradarex.tile.TileListener
import com.daltevex.dradarex.swing.tile.SwingTileFactory
import com.daltevex.common.properties.PropertiesListener
import com.daltevex.common.properties.PropertyEvent
import com.daltevex.common.transform.ScreenTransformEvent
import com.daltevex.common.transform.ScreenTransformListener
import com.daltevex.license.LicenseModel
import com.daltevex.plot.guide.Guide
import com.daltevex.plot.guide.SwingXNumberOneDScreenTransformAxisGuide
import com.daltevex.plot.guide.SwingYNumberOneDScreenTransformAxisGuide
import java.awt.Color
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.color.ColorSpace
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.awt.event.HierarchyEvent
import java.awt.image.BufferedImage
import java.awt.image.ColorConvertOp
import java.awt.image.LookupOp
import java.awt.image.LookupTable
import java.awt.image.RescaleOp
import java.awt.image.ShortLookupTable
import javax.swing.JComponent
import javax.swing.JLayeredPane
import javax.swing.JPanel
import javax.swing.OverlayLayout
import kotlin.math.roundToLong
import org.mkui.color.colorOf
import org.mkui.geom.Point2D
import org.mkui.geom.Rectangle
import org.mkui.graphics.AbstractIDrawing
import org.mkui.graphics.IGraphics
import org.mkui.graphics.SwingIGraphics
import org.mkui.labeling.EnhancedJLabel
import org.mkui.labeling.EnhancedLabel
import org.mkui.swing.SwingHelper

/**
 * A Swing DradaRex.
 *
 *
 * Represents a map view using Swing.
 *
 * @param Row Entity
 * @param C Column type
 * @param Column Column
 * @see DradaRexView
 * @see AbstractDradaRexView
 */
class SwingDradaRexView<Row, C, Column> : AbstractDradaRexView<Row, Column>() {

    /**
     * Setting background to null first makes getBackground fall back to the parent's color in AWT,
     * so inside a parent that color is copied into the theme before the theme's colors are
     * applied. The tile cache is cleared so that tiles are rebuilt for the new theme.
     */
    override val nativeComponent: JComponent = object : JLayeredPane() {
        override fun updateUI() {
            background = null

            colorTheme.value.let {
                background?.run { it.background = colorOf(red, green, blue, alpha) }
                background = it.background
                foreground = it.foreground
            }
            tileFactory?.clearCache()
        }
    }

    /**
     * Both guides are created in init from the x and y parts of the same screen transform that
     * places the tiles.
     */
    val xGuide: Guide
    val yGuide: Guide

    /**
     * The overlay panel and its resize listener are kept so that the next setLicenseModel call can
     * remove exactly these instances.
     */
    private var licenseModel: LicenseModel? = null
    private var unregisteredPanel: JPanel? = null
    private var unregisteredPanelListener: ComponentAdapter? = null

    /**
     * Information about the tile factory.
     */
    var info: TileFactoryInfo = OSMTileFactoryInfo()

    /**
     * Both listeners are held as fields so that setTileFactory can detach the same
     * tileLoadListener instance from a factory it replaces.
     */
    private val propertiesListener: PropertiesListener<DradaRexView.PropertyType>
    private val tileLoadListener: TileListener
    /**
     * When null, the tile layer draws nothing.
     */
    private var tileFactory: SwingTileFactory? = null

    init {
        nativeComponent.run {
            // OverlayLayout stacks the children over the same area, so the canvas and the license
            // panel cover the whole view.
            layout = OverlayLayout(nativeComponent)
            add(canvas.nativeComponent, JLayeredPane.MODAL_LAYER)
        }

        propertiesListener = object : PropertiesListener<DradaRexView.PropertyType> {
            // Every property change builds a new factory object, so its cache starts empty and
            // tiles are fetched again.
            override fun propertyChanged(name: DradaRexView.PropertyType, event: PropertyEvent<Any>) {
                updateTileFactory()
                createOverplots()
                scheduleUpdate()
                // Only a theme change re-runs updateUI, which copies the theme colors onto the
                // pane and clears the new factory's cache.
                if (name == DradaRexView.PropertyType.ColorTheme) {
                    nativeComponent.updateUI()
                    nativeComponent.repaint()
                }
            }
        }
        properties.addPropertiesListener(propertiesListener)

        nativeComponent.run {
            isOpaque = true
            // Refresh whenever the showing state changes (e.g. view has become visible)
            addHierarchyListener { e ->
                if (e.changeFlags and HierarchyEvent.SHOWING_CHANGED.toLong() != 0L) {
                    // The bit test keeps other hierarchy changes, such as reparenting while
                    // hidden, from triggering a refresh.
                    refresh()
                }
            }
        }

        tileLoadListener = object : TileListener {
            // Tiles load in the background, and draw skips tiles that are not loaded yet, so each
            // arrival needs a repaint to appear.
            override fun tileLoaded(tile: Tile?) {
                nativeComponent.repaint()
            }
        }

        // The tile source is picked here from the current theme, before the first property change.
        updateTileFactory()

        xGuide = SwingXNumberOneDScreenTransformAxisGuide(screenTransform.x)
        yGuide = SwingYNumberOneDScreenTransformAxisGuide(Guide.Type.Left, screenTransform.y)

        screenTransform.addScreenTransformListener(object : ScreenTransformListener {
            override fun transformChanged(event: ScreenTransformEvent) {
                // Unlike scheduleUpdate, this path restarts the timer and repaints even while the
                // component is not showing.
                timer.restart()
                nativeComponent.repaint()
            }
        })

        nativeComponent.addComponentListener(object : ComponentAdapter() {
            override fun componentShown(e: ComponentEvent) {
                scheduleUpdate()
            }

            override fun componentResized(e: ComponentEvent) {
                scheduleUpdate()
            }
        })
    }

    private val backgroundAlpha = 0.3f

    override fun scheduleUpdate() {
        // Hidden views do nothing here; the componentShown listener and the hierarchy listener
        // catch up when the view becomes visible.
        if (nativeComponent.isShowing) {
            timer.restart()
            nativeComponent.repaint()
        }
    }

    override fun repaint() {
        nativeComponent.repaint()
    }

    /**
     * Updates the tile factory with the color theme and tile effect preferences.
     */
    private fun updateTileFactory() {
        // The tile source follows the theme's isDark flag.
        val info = if (colorTheme.value.isDark) {
            // This local val shadows the public info property, which therefore stays unchanged
            // here.
            CartoDBDarkTileFactoryInfo()
        } else {
            CartoDBLightTileFactoryInfo()
        }

        setTileFactory(object : SwingTileFactory(info) {
            // Decodes the bytes through the superclass and returns that image unchanged unless the
            // effect is BlackWhite. Black-and-white tiles go to gray first and then pass through
            // v*scale+127 on each color band, with alpha untouched. Dark theme, scale -0.5: white
            // 255 becomes about 0 and black becomes 127, so the tile is inverted into the dark
            // half. Light theme, scale 0.5: black becomes 127 and white about 254, the light half.
            override fun createImage(bimg: ByteArray?): BufferedImage? {
                // Convert to image
                val originalImage = super.createImage(bimg)

                // Apply effect
                return if (tileEffect.value === DradaRexView.TileEffect.BlackWhite) {
                    originalImage?.let { originalImage ->
                        // Convert to gray-scale image
                        var image = BufferedImage(originalImage.width, originalImage.height, BufferedImage.TYPE_INT_ARGB)
                        // Copying into a new ARGB image gives the gray and rescale filters a
                        // four-band image whatever the decoded tile's type, which matches the four
                        // scale factors.
                        val g = image.graphics
                        g.drawImage(originalImage, 0, 0, null)
                        var op = ColorConvertOp(ColorSpace.getInstance(ColorSpace.CS_GRAY), null)
                        image = op.filter(image, image)

                        // Brightness
                        image = if (colorTheme.value.isDark) {
                            val scaleFactors = floatArrayOf(-0.5f, -0.5f, -0.5f, 1.0f)
                            val offsets = floatArrayOf(127.0f, 127.0f, 127.0f, 0.0f)
                            val scaleOp = RescaleOp(scaleFactors, offsets, null)
                            scaleOp.filter(image, image)
                        } else {
                            val scaleFactors = floatArrayOf(0.5f, 0.5f, 0.5f, 1.0f)
                            val offsets = floatArrayOf(127.0f, 127.0f, 127.0f, 0.0f)
                            val scaleOp = RescaleOp(scaleFactors, offsets, null)
                            scaleOp.filter(image, image)
                        }

                        image
                    }
                } else {
                    originalImage
                }
            }

            private fun invert(copy: BufferedImage): BufferedImage {
                val red = ShortArray(256)
                val green = ShortArray(256)
                val blue = ShortArray(256)
                val alpha = ShortArray(256)
                for (i in 0..255) {
                    red[i] = (255 - i).toShort()
                    blue[i] = red[i]
                    green[i] = blue[i]
                    alpha[i] = i.toShort()
                }
                val data = arrayOf(red, green, blue, alpha)
                val lut: LookupTable = ShortLookupTable(0, data)
                val lookupOp = LookupOp(lut, null)
                return lookupOp.filter(copy, copy)
            }
        })
    }

    override fun populateOverplots() {
        // The tile layer is added before the layers that the base class adds.
        canvas.addLayer(SwingMapIDrawing())
        super.populateOverplots()
    }

    override fun setLicenseModel(licenseModel: LicenseModel?) {
        // Remove current unregistered label
        if (unregisteredPanel != null) {
            nativeComponent.removeComponentListener(unregisteredPanelListener)
            nativeComponent.remove(unregisteredPanel)
            unregisteredPanel = null
            unregisteredPanelListener = null
        }

        // Display if unregistered
        if (licenseModel == null || licenseModel.verify() !== LicenseModel.State.Valid) {
            val label = EnhancedJLabel().apply {
                effect = EnhancedLabel.Effect.Outline
                // The text is the verify state's name, or the fallback when there is no model.
                text = licenseModel?.verify()?.toString() ?: "Unregistered version" //$NON-NLS-1$
                // An alpha of 63 out of 255 gives text at roughly one quarter opacity.
                foreground = Color(0, 0, 0, 63)
                background = Color(255, 255, 255)
                effectOpacity = 0.2f
            }

            unregisteredPanel = object : JPanel() {
                override fun paint(g: Graphics) {
                    (g as Graphics2D).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                    super.paint(g)
                }
            }
            unregisteredPanel!!.run {
                isOpaque = false
                layout = OverlayLayout(this)
                add(label)

                // Size
                label.font = label.font?.deriveFont(Font.BOLD, 32f)
            }

            // Position 0 is the front of MODAL_LAYER, so the label sits over the canvas, which is
            // in the same layer.
            nativeComponent.add(unregisteredPanel, JLayeredPane.MODAL_LAYER, 0)

            // The panel is placed only through this listener, so its position is set on each
            // resize of the pane.
            unregisteredPanelListener = object : ComponentAdapter() {
                override fun componentResized(e: ComponentEvent) {
                    SwingHelper.centerBottom(nativeComponent, unregisteredPanel)
                }
            }
            nativeComponent.addComponentListener(unregisteredPanelListener)
        }
    }

    /**
     * Refreshes the GUI.
     */
    private fun refresh() {
        canvas.refresh()
    }

    fun setTileFactory(tileFactory: SwingTileFactory?) {
        // Passing the current factory again does nothing. The old factory's listener is removed so
        // that it can no longer trigger repaints, and both caches are cleared.
        if (this.tileFactory != tileFactory) {
            this.tileFactory?.apply {
                clearCache()
                removeTileListener(tileLoadListener)
            }

            this.tileFactory = tileFactory
            tileFactory?.apply {
                clearCache()
                addTileListener(tileLoadListener)
                setThreadPoolSize(6)
            }
        }
    }

    /**
     * Map tiles drawing.
     */
    private inner class SwingMapIDrawing : AbstractIDrawing() {
        override val isActive: Boolean get() {
            // Turning drawTiles off hides the whole tile layer without discarding the factory.
            return drawTiles.value
        }

        override fun draw(g: IGraphics, point: Point2D?, width: Double, height: Double, clipBounds: Rectangle) {
            // Draws nothing while no factory is set.
            tileFactory?.let { tileFactory ->
                val context = (g as SwingIGraphics).context
                val tileSize = tileFactory.info.tileSize

                // Visible
                val visible = screenTransform.screenToWorld(Rectangle(0, 0, width.toInt(), height.toInt()))

                // Zoom level
                val zoom = Math.min(tileFactory.info.maximumZoomLevel,
                        Math.max(tileFactory.info.minimumZoomLevel,
                                (Math.log(width * 360 / visible.width / tileSize) / Math.log(2.0)).roundToLong().toInt()))

                // Rows and Columns
                val minX = getTileX(Math.max(-180.0, visible.minX), zoom) - 1
                val minY = getTileY(Math.max(-90.0, y2lat(visible.minY)), zoom) - 1
                val maxX = getTileX(Math.min(180.0, visible.maxX), zoom) + 1
                val maxY = getTileY(Math.min(90.0, y2lat(visible.maxY)), zoom) + 1

                val antialiasObj = context.getRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING)
                // An existing text antialias hint is kept; it is forced on only when none is set.
                val antialias = antialiasObj ?: RenderingHints.VALUE_TEXT_ANTIALIAS_ON

                // Draw tiles
                context.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, antialias)
                context.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                context.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
                context.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
                for (x in minX..maxX) {
                    for (y in minY..maxY) {
                        // Null or unloaded tiles are skipped for now; tileLoadListener repaints
                        // once they arrive.
                        val tile = tileFactory.getTile(x, y, zoom, wrap.value)

                        if (tile != null && tile.isLoaded()) {
                            val worldBoundingBox = tile2boundingBox(x, y, zoom)
                            val screenBoundingBox = screenTransform.worldToScreen(worldBoundingBox)

                            // Draw tile
                            val image = tile.image
                            if (image != null) {
                                // The whole image is scaled into the tile's screen box, so tiles
                                // stretch as the view zooms between zoom levels.
                                context.drawImage(image,
                                        screenBoundingBox.ix,
                                        screenBoundingBox.iy,
                                        screenBoundingBox.ix + screenBoundingBox.iwidth,
                                        screenBoundingBox.iy + screenBoundingBox.iheight,
                                        0,
                                        0,
                                        image.width,
                                        image.height,
                                        null)
                            }
                        }
                    }
                }

                // Debugging
                if (drawTileGrid.value) {
                    // The debug grid uses alpha 40 so that it stays faint over the tiles.
                    val black = colorOf(0, 0, 0, 40)
                    val white = colorOf(255, 255, 255, 40)
                    for (x in minX..maxX) {
                        for (y in minY..maxY) {
                            val worldBoundingBox = tile2boundingBox(x, y, zoom)
                            val screenBoundingBox = screenTransform.worldToScreen(worldBoundingBox)

                            // Draw border
                            val ox = screenBoundingBox.ix
                            val oy = screenBoundingBox.iy
                            g.setColor(black)
                            g.drawRectange(ox, oy, screenBoundingBox.iwidth, screenBoundingBox.iheight)
                            g.setColor(white)
                            // A white border offset by one pixel keeps the grid visible on both
                            // light and dark tiles.
                            g.drawRectange(ox + 1, oy + 1, screenBoundingBox.iwidth, screenBoundingBox.iheight)

                            // Draw coordinates
                            val text = "$x, $y, $zoom"
                            context.color = black
                            // Black text drawn at +0 and +2 with white at +1 gives a halo that
                            // stays readable on any tile color.
                            context.drawString(text, ox + 10, oy + 20)
                            context.drawString(text, ox + 10 + 2, oy + 20 + 2)
                            context.color = white
                            context.drawString(text, ox + 10 + 1, oy + 20 + 1)
                        }
                    }
                }
            }
        }
    }
}
