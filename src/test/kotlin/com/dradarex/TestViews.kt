package com.dradarex

import com.daltevex.dradarex.swing.SwingDradaRexView
import com.dradarex.georeferencing.DefaultGeoReferencingServiceFactory
import com.dradarex.georeferencing.GeoReferencingService
import java.awt.BorderLayout
import java.awt.Color
import java.awt.image.BufferedImage
import javax.swing.JPanel
import javax.swing.SwingUtilities
import org.mkui.colormap.ColorMapFactory
import org.molap.dataframe.DefaultDataFrame

/**
 * A frame of places with the columns the tooltip shows, and Latitude/Longitude.
 */
fun placesFrame(vararg places: Pair<Double, Double>): DefaultDataFrame<String> = DefaultDataFrame(
    listOf("country_name", "Status", "Owned by", "Capital", "Latitude", "Longitude"),
    listOf(String::class.java, String::class.java, String::class.java, String::class.java, Double::class.java, Double::class.java),
    places.mapIndexed { i, (lat, lon) -> listOf("Country $i", if (i == 0) "territory" else "independent", "Owner $i", "Capital $i", lat, lon) }
)

@Suppress("UNCHECKED_CAST")
fun <C> modelOf(frame: DefaultDataFrame<C>): DefaultDradaRexModel<Int, C> =
    DefaultDradaRexModel(frame, ColorMapFactory(), DefaultGeoReferencingServiceFactory.getInstance(frame).getDefault() as GeoReferencingService<Int>)

/**
 * A view of the model inside a parent panel of the given size, laid out and painted once so that
 * its screen transform knows the size.
 */
fun <C> viewOf(model: DradaRexModel<Int, C>, width: Int = 400, height: Int = 400): SwingDradaRexView<Int, C, C> {
    val view = SwingDradaRexView<Int, C, C>()
    view.model = model
    JPanel(BorderLayout()).apply {
        add(view.nativeComponent)
        setSize(width, height)
        doLayout()
    }
    view.nativeComponent.doLayout()
    paint(view)
    return view
}

/**
 * Paints the view's component on the event thread, as Swing would.
 */
fun paint(view: SwingDradaRexView<*, *, *>): BufferedImage {
    val c = view.nativeComponent
    val image = BufferedImage(c.width, c.height, BufferedImage.TYPE_INT_ARGB)
    SwingUtilities.invokeAndWait {
        val g = image.createGraphics()
        c.paint(g)
        g.dispose()
    }
    return image
}

fun BufferedImage.colorAt(x: Int, y: Int) = Color(getRGB(x, y), true)
