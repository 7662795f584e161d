/*
 * Builds a small data frame of places with text columns and latitude and longitude numbers, then,
 * on the Swing event thread, connects a geo-referencing service, a model, a view and a controller,
 * and shows the view in a window. The service comes from the factory for that frame and feeds the
 * model, and the view draws the model. The controller acts on the view and is chosen by the
 * `swing` argument.
 */
package com.dradarex.example

import com.daltevex.dradarex.swing.SwingDradaRexController
import com.daltevex.dradarex.swing.SwingDradaRexView
import com.daltevex.license.LicenseModel
import com.dradarex.DefaultDradaRexController
import com.dradarex.DefaultDradaRexModel
import com.dradarex.georeferencing.DefaultGeoReferencingServiceFactory
import com.dradarex.georeferencing.GeoReferencingService
import com.dradarex.tooltip.DradaRexTooltip
import java.awt.BorderLayout
import java.awt.Dimension
import javax.swing.JFrame
import javax.swing.JPanel
import javax.swing.SwingUtilities
import org.mkui.colormap.ColorMapFactory
import org.molap.dataframe.DefaultDataFrame

/**
 * Shows ten countries on the map. Start with the argument `swing` to use SwingDradaRexController
 * instead of DefaultDradaRexController.
 */
fun main(args: Array<String>) {
    // Column names, column classes and rows are passed in that order; each row lists its values in
    // column order, with Latitude and Longitude as Doubles.
    val frame = DefaultDataFrame(
        listOf("country_name", "Status", "Owned by", "Capital", "Latitude", "Longitude"),
        listOf(String::class.java, String::class.java, String::class.java, String::class.java, Double::class.java, Double::class.java),
        listOf(
            listOf("France", "independent", "", "Paris", 48.86, 2.35),
            listOf("Germany", "independent", "", "Berlin", 52.52, 13.40),
            listOf("Spain", "independent", "", "Madrid", 40.42, -3.70),
            listOf("Italy", "independent", "", "Rome", 41.90, 12.50),
            listOf("Greenland", "territory", "Denmark", "Nuuk", 64.18, -51.69),
            listOf("United States", "independent", "", "Washington", 38.90, -77.04),
            listOf("Brazil", "independent", "", "Brasilia", -15.79, -47.88),
            listOf("Japan", "independent", "", "Tokyo", 35.68, 139.69),
            listOf("Australia", "independent", "", "Canberra", -35.28, 149.13),
            listOf("New Caledonia", "territory", "France", "Noumea", -22.28, 166.46)
        )
    )

    SwingUtilities.invokeLater {
        // The factory is generic over row keys; this cast assumes the frame's rows are keyed by
        // Int, which matches the view's Row type.
        @Suppress("UNCHECKED_CAST")
        val geoReferencing = DefaultGeoReferencingServiceFactory.getInstance(frame).getDefault() as GeoReferencingService<Int>
        val model = DefaultDradaRexModel(frame, ColorMapFactory(), geoReferencing)
        val view = SwingDradaRexView<Int, String, String>()
        view.model = model
        view.tooltipFactory = { m, row, location -> DradaRexTooltip(m, row, location) }
        view.setLicenseModel(LicenseModel())

        // The controller is not kept in a variable: building it with the view is the only wiring
        // it gets, and the tests do the same.
        if (args.contains("swing")) {
            SwingDradaRexController(view)
        } else {
            DefaultDradaRexController(view)
        }

        JFrame("DradaRex example").apply {
            defaultCloseOperation = JFrame.EXIT_ON_CLOSE
            // The x guide sits in the view's column, so both start at the view's left edge.
            add(JPanel(BorderLayout()).apply {
                add(view.nativeComponent, BorderLayout.CENTER)
                add(view.xGuide, BorderLayout.SOUTH)
            }, BorderLayout.CENTER)
            add(view.yGuide, BorderLayout.WEST)
            // The size is set before pack, which lays out the window from its components'
            // preferred sizes.
            view.nativeComponent.preferredSize = Dimension(900, 600)
            pack()
            isVisible = true
        }
    }
}
