package com.cyvevan.ui.mindmap

/** Input phases applied in order: fill the 16 leaves, pair them upward level by level, then done */
sealed class MindMapPhase {
    data class FillingLevel16(val position: Int) : MindMapPhase()
    /**
     * pairIndex picks children pairIndex*2 and pairIndex*2+1 from level*2.
     */
    data class Pairing(val level: Int, val pairIndex: Int) : MindMapPhase()
    object Done : MindMapPhase()
}
