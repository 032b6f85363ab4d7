package com.cyvevan.domain

/** 16→1 树中，第`level`层第`position`张卡 = 上一层(2×level)的 position*2 与 position*2+1 配对而成。level=16 再无父层(返回 null)。 */
fun parentPositions(level: Int, position: Int): Pair<Int, Int>? =
    if (level == 16) null else (position * 2) to (position * 2 + 1)
