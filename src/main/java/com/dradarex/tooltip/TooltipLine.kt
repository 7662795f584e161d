/*
 * Turns one data-frame column into a tooltip line for a given row: a bold value label plus, if
 * enabled, a "Name: " caption.
 */
package com.dradarex.tooltip

import com.dradarex.DradaRexModel
import com.daltevex.common.crossplatform.CPHelper
import org.mkui.font.Weight
import org.mkui.font.deriveFontWeight
import org.mkui.labeling.EnhancedLabel
import javax.swing.SwingConstants

class TooltipLine<Row, Column>(
    val model: DradaRexModel<Row, Column>,
    val column: Column,
    private val showLabel: Boolean
) {
    /**
     * A new label is built on every access, from the column name followed by ": ".
     */
    val label: EnhancedLabel?
        get() {
            if (this.showLabel) {
                val dataFrame = model.dataFrame!!
                return EnhancedLabel(dataFrame.getColumnName(this.column) + ": ")
            }

            return null
        }


    /**
     * The value's alignment depends on the caption: uncaptioned lines are centered, and captioned
     * numeric columns are right-aligned. Other captioned columns are left-aligned.
     */
    fun getValue(row: Row): EnhancedLabel {
        val dataFrame = model.dataFrame!!
        val enhancedLabel = EnhancedLabel(dataFrame.getValueAt(row, column).toString())
        val font = enhancedLabel.font!!
        enhancedLabel.font = deriveFontWeight(font, Weight.BOLD)

        if (!this.showLabel) {
            enhancedLabel.horizontalAlignment = SwingConstants.CENTER
        } else if (CPHelper.getInstance().isNumericType(dataFrame.getColumnClass(column))) {
            enhancedLabel.horizontalAlignment = SwingConstants.RIGHT
        } else {
            enhancedLabel.horizontalAlignment = SwingConstants.LEFT
        }

        return enhancedLabel
    }
}
