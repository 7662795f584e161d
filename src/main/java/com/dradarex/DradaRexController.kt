package com.dradarex

/**
 * Drives a DradaRexView from the user's mouse and keys.
 */
interface DradaRexController<Row, Column> {
    var view: DradaRexView<Row, Column>?
}

class DefaultDradaRexController<Row, Column>(view: DradaRexView<Row, Column>?) : AbstractDradaRexController<Row, Column>(view)
