/*
 * Wraps MindMapViewModel.updateDraft as a (String) -> Unit callback, passing the value straight
 * through.
 */
package com.cyvevan.ui.mindmap

private class MindMapUpdateDraftRef(private val base: MindMapViewModel) : (String) -> Unit {
    override fun invoke(value: String) { base.updateDraft(value) }
}
