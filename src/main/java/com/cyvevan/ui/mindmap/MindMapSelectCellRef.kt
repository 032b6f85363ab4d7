/*
 * Adapts MindMapViewModel.selectCell into a plain (Int, Int) function, forwarding both arguments
 * unchanged.
 */
package com.cyvevan.ui.mindmap

private class MindMapSelectCellRef(private val base: MindMapViewModel) : (Int, Int) -> Unit {
    override fun invoke(index: Int, totalCount: Int) {
        base.selectCell(index, totalCount)
    }
}
