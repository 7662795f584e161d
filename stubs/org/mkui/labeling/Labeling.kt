// Stand-in for the maker's org.mkui.labeling library: a text label that IGraphics measures and
// paints, and a Swing label that can draw its text with an outline.
package org.mkui.labeling

import java.awt.AlphaComposite
import java.awt.BasicStroke
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.RenderingHints
import javax.swing.JLabel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities

/**
 * [horizontalAlignment] is a SwingConstants value: LEFT, CENTER or RIGHT.
 */
class EnhancedLabel(val text: String) {
    var font: Font? = Font(Font.SANS_SERIF, Font.PLAIN, 12)

    var horizontalAlignment: Int = SwingConstants.LEFT

    enum class Effect {
        Outline
    }
}

/**
 * With the [EnhancedLabel.Effect.Outline] effect, the text is first stroked in the background
 * colour at [effectOpacity], then painted as a plain label on top.
 */
class EnhancedJLabel : JLabel() {
    var effect: EnhancedLabel.Effect? = null

    var effectOpacity: Float = 1f

    override fun paintComponent(g: Graphics) {
        val text = text
        if (effect == EnhancedLabel.Effect.Outline && !text.isNullOrEmpty()) {
            val g2 = g.create() as Graphics2D
            try {
                val metrics = g2.getFontMetrics(font)
                val insets = insets
                val viewR = Rectangle(insets.left, insets.top, width - insets.left - insets.right, height - insets.top - insets.bottom)
                val textR = Rectangle()
                val shown = SwingUtilities.layoutCompoundLabel(this, metrics, text, null, verticalAlignment,
                        horizontalAlignment, verticalTextPosition, horizontalTextPosition, viewR, Rectangle(), textR, 0)
                val outline = font.createGlyphVector(g2.fontRenderContext, shown)
                        .getOutline(textR.x.toFloat(), (textR.y + metrics.ascent).toFloat())
                g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
                g2.composite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, effectOpacity)
                g2.color = background
                g2.stroke = BasicStroke(font.size2D / 8f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
                g2.draw(outline)
            } finally {
                g2.dispose()
            }
        }
        super.paintComponent(g)
    }
}
