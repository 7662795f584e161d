package com.dradarex

import com.daltevex.license.LicenseModel
import java.awt.Container
import javax.swing.JLabel
import javax.swing.JPanel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class LicenseNoticeTest {
    private fun labels(c: Container): List<String> = c.components.flatMap { (if (it is JLabel) listOf(it.text) else emptyList()) + (if (it is Container) labels(it) else emptyList()) }

    @Test
    fun unregisteredNoticeShowsWithoutAValidLicence() {
        val view = viewOf(modelOf(placesFrame(10.0 to 10.0, 20.0 to 30.0)))
        view.setLicenseModel(null)
        assertEquals(listOf("Unregistered version"), labels(view.nativeComponent))
        // Painted above the map: the lower the z-order, the later Swing paints a child.
        val (notice, canvas) = view.nativeComponent.components.partition { it is JPanel }
        assertTrue(view.nativeComponent.getComponentZOrder(notice.single()) < view.nativeComponent.getComponentZOrder(canvas.single()))

        // A second call replaces the notice rather than adding one; the stand-in never answers Valid.
        val licence = LicenseModel()
        view.setLicenseModel(licence)
        assertEquals(listOf(licence.verify().toString()), labels(view.nativeComponent))
    }
}
