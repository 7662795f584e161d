// Stand-in for the maker's org.mkui.canvas library: a Swing component that paints drawings in
// layers, and the canvas's own mouse, wheel and key events and listeners.
package org.mkui.canvas

import java.awt.Color
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.SwingUtilities
import org.mkui.geom.Rectangle
import org.mkui.graphics.AbstractIDrawing
import org.mkui.graphics.IDrawingListener
import org.mkui.graphics.SwingIGraphics
import org.mkui.graphics.pressure.LinearPressure
import org.mkui.swing.SwingHelper

enum class Rendering {
    AlphaBlended
}

class Palette(val colors: List<Color>)

interface PaletteProvider {
    fun getPalette(): Palette
}

interface CanvasListener {
    fun sizeChange(width: Int, height: Int)
}

open class MouseEvent(private val event: java.awt.event.MouseEvent) {
    val x: Int
        get() = event.x

    val y: Int
        get() = event.y

    /**
     * Control, or Command on macOS.
     */
    val isMultipleSelectionKey: Boolean
        get() = SwingHelper.isMultipleSelectionKey(event)

    val isPopupTrigger: Boolean
        get() = event.isPopupTrigger

    val isLeftMouseButton: Boolean
        get() = SwingUtilities.isLeftMouseButton(event)

    val isMiddleMouseButton: Boolean
        get() = SwingUtilities.isMiddleMouseButton(event)

    val isAltKeyDown: Boolean
        get() = event.isAltDown

    val isShiftKeyDown: Boolean
        get() = event.isShiftDown

    val isMenuShortcutKeyDown: Boolean
        get() = SwingHelper.isMenuShortcutKeyDown(event)
}

class MouseWheelEvent(private val event: java.awt.event.MouseWheelEvent) : MouseEvent(event) {
    /**
     * Notches; positive away from the user.
     */
    val wheelRotation: Int
        get() = event.wheelRotation
}

class KeyEvent(private val event: java.awt.event.KeyEvent) {
    val keyCode: Int
        get() = event.keyCode
}

interface MouseListener {
    fun mouseClicked(event: MouseEvent)
    fun mousePressed(event: MouseEvent)
    fun mouseReleased(event: MouseEvent)
    fun mouseEntered(event: MouseEvent)
    fun mouseExited(event: MouseEvent)
}

interface MouseMotionListener {
    fun mouseDragged(event: MouseEvent)
    fun mouseMoved(event: MouseEvent)
}

interface MouseWheelListener {
    fun mouseWheelMoved(event: MouseWheelEvent)
}

interface KeyListener {
    fun keyTyped(event: KeyEvent)
    fun keyPressed(event: KeyEvent)
    fun keyReleased(event: KeyEvent)
}

/**
 * Paints its layers in the order they were added, each active one on its own copy of the
 * component's graphics. The AWT listeners that feed the canvas's own listeners are added only
 * with the first listener of each kind, so until then mouse events go to the parent component.
 */
class CPCanvas {
    private class Layer(val drawing: AbstractIDrawing, val paletteProvider: PaletteProvider?)

    private val layers = CopyOnWriteArrayList<Layer>()
    private val canvasListeners = CopyOnWriteArrayList<CanvasListener>()
    private val mouseListeners = CopyOnWriteArrayList<MouseListener>()
    private val mouseMotionListeners = CopyOnWriteArrayList<MouseMotionListener>()
    private val mouseWheelListeners = CopyOnWriteArrayList<MouseWheelListener>()
    private val keyListeners = CopyOnWriteArrayList<KeyListener>()

    private var reportedWidth = 0
    private var reportedHeight = 0

    private val repaintListener = IDrawingListener { refresh() }

    val nativeComponent: JComponent = object : JComponent() {
        override fun paintComponent(g: Graphics) {
            // The size may be known here before the resize event arrives.
            fireSizeChange()
            val clip = g.clipBounds ?: java.awt.Rectangle(0, 0, width, height)
            val clipBounds = Rectangle(clip.x, clip.y, clip.width, clip.height)
            for (layer in layers) {
                if (!layer.drawing.isActive) {
                    continue
                }
                val context = g.create() as Graphics2D
                try {
                    context.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                    context.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
                    layer.paletteProvider?.let { context.color = it.getPalette().colors.last() }
                    layer.drawing.draw(SwingIGraphics(context), null, width.toDouble(), height.toDouble(), clipBounds)
                } finally {
                    context.dispose()
                }
            }
        }
    }.apply {
        isFocusable = true
        addComponentListener(object : ComponentAdapter() {
            override fun componentResized(e: ComponentEvent) {
                fireSizeChange()
            }
        })
    }

    val width: Int
        get() = nativeComponent.width

    val height: Int
        get() = nativeComponent.height

    fun refresh() {
        nativeComponent.repaint()
    }

    fun addCanvasListener(listener: CanvasListener) {
        canvasListeners.add(listener)
    }

    private fun fireSizeChange() {
        val width = width
        val height = height
        if (width != reportedWidth || height != reportedHeight) {
            reportedWidth = width
            reportedHeight = height
            for (listener in canvasListeners) {
                listener.sizeChange(width, height)
            }
        }
    }

    fun removeAllLayers() {
        for (layer in layers) {
            layer.drawing.removeIDrawingListener(repaintListener)
        }
        layers.clear()
        refresh()
    }

    private fun add(drawing: AbstractIDrawing, paletteProvider: PaletteProvider?) {
        drawing.addIDrawingListener(repaintListener)
        layers.add(Layer(drawing, paletteProvider))
        refresh()
    }

    fun addLayer(drawing: AbstractIDrawing) {
        add(drawing, null)
    }

    /**
     * Painted like a plain layer; Swing already double-buffers the component.
     */
    fun addBufferedLayer(drawing: AbstractIDrawing) {
        add(drawing, null)
    }

    /**
     * Painted like a plain layer: each row draws in its own colour.
     */
    fun addAveragingLayer(rendering: Rendering, drawing: AbstractIDrawing) {
        add(drawing, null)
    }

    /**
     * The drawing is painted in the last (densest) colour of the provider's current palette.
     */
    fun addDensityLayer(rendering: Rendering, drawing: AbstractIDrawing, pressure: LinearPressure, paletteProvider: PaletteProvider) {
        add(drawing, paletteProvider)
    }

    fun addMouseListener(listener: MouseListener) {
        if (mouseListeners.isEmpty()) {
            nativeComponent.addMouseListener(awtMouseListener)
        }
        mouseListeners.add(listener)
    }

    fun addMouseMotionListener(listener: MouseMotionListener) {
        if (mouseMotionListeners.isEmpty()) {
            nativeComponent.addMouseMotionListener(awtMouseMotionListener)
        }
        mouseMotionListeners.add(listener)
    }

    fun addMouseWheelListener(listener: MouseWheelListener) {
        if (mouseWheelListeners.isEmpty()) {
            nativeComponent.addMouseWheelListener(awtMouseWheelListener)
        }
        mouseWheelListeners.add(listener)
    }

    fun addKeyListener(listener: KeyListener) {
        if (keyListeners.isEmpty()) {
            nativeComponent.addKeyListener(awtKeyListener)
        }
        keyListeners.add(listener)
    }

    private val awtMouseListener = object : java.awt.event.MouseListener {
        override fun mouseClicked(e: java.awt.event.MouseEvent) {
            val event = MouseEvent(e)
            mouseListeners.forEach { it.mouseClicked(event) }
        }

        override fun mousePressed(e: java.awt.event.MouseEvent) {
            val event = MouseEvent(e)
            mouseListeners.forEach { it.mousePressed(event) }
        }

        override fun mouseReleased(e: java.awt.event.MouseEvent) {
            val event = MouseEvent(e)
            mouseListeners.forEach { it.mouseReleased(event) }
        }

        override fun mouseEntered(e: java.awt.event.MouseEvent) {
            val event = MouseEvent(e)
            mouseListeners.forEach { it.mouseEntered(event) }
        }

        override fun mouseExited(e: java.awt.event.MouseEvent) {
            val event = MouseEvent(e)
            mouseListeners.forEach { it.mouseExited(event) }
        }
    }

    private val awtMouseMotionListener = object : java.awt.event.MouseMotionListener {
        override fun mouseDragged(e: java.awt.event.MouseEvent) {
            val event = MouseEvent(e)
            mouseMotionListeners.forEach { it.mouseDragged(event) }
        }

        override fun mouseMoved(e: java.awt.event.MouseEvent) {
            val event = MouseEvent(e)
            mouseMotionListeners.forEach { it.mouseMoved(event) }
        }
    }

    private val awtMouseWheelListener = java.awt.event.MouseWheelListener { e ->
        val event = MouseWheelEvent(e)
        mouseWheelListeners.forEach { it.mouseWheelMoved(event) }
    }

    private val awtKeyListener = object : java.awt.event.KeyListener {
        override fun keyTyped(e: java.awt.event.KeyEvent) {
            val event = KeyEvent(e)
            keyListeners.forEach { it.keyTyped(event) }
        }

        override fun keyPressed(e: java.awt.event.KeyEvent) {
            val event = KeyEvent(e)
            keyListeners.forEach { it.keyPressed(event) }
        }

        override fun keyReleased(e: java.awt.event.KeyEvent) {
            val event = KeyEvent(e)
            keyListeners.forEach { it.keyReleased(event) }
        }
    }
}
