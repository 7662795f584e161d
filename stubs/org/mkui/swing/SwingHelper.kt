// Stand-in for the maker's org.mkui.swing library: Swing helpers for modifier keys and layout.
package org.mkui.swing

import java.awt.HeadlessException
import java.awt.Toolkit
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.JPanel

object SwingHelper {
    private val isMac = System.getProperty("os.name", "").lowercase().startsWith("mac")

    /**
     * The toolkit's menu shortcut modifier; Control when the toolkit can't answer (headless).
     */
    private val menuShortcutKeyMask: Int by lazy {
        try {
            Toolkit.getDefaultToolkit().menuShortcutKeyMaskEx
        } catch (e: HeadlessException) {
            InputEvent.CTRL_DOWN_MASK
        }
    }

    /**
     * Control, or Command (Meta) on macOS.
     */
    fun isMultipleSelectionKey(e: MouseEvent): Boolean = if (isMac) e.isMetaDown else e.isControlDown

    fun isMenuShortcutKeyDown(e: MouseEvent): Boolean = e.modifiersEx and menuShortcutKeyMask != 0

    /**
     * Gives [panel] its preferred size and centres it at the bottom of [component].
     */
    fun centerBottom(component: JComponent, panel: JPanel?) {
        if (panel != null) {
            val size = panel.preferredSize
            panel.setBounds((component.width - size.width) / 2, component.height - size.height, size.width, size.height)
        }
    }
}
