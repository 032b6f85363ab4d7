package com.cyvevan.domain

/** 可恢复的停靠点。sealed class——编译器保证每个分支都被处理。 */
sealed class ResumePoint {
    /** 已做完，直接看结果 */
    object Result : ResumePoint()

    /** 还没录刺激 */
    object Stimulus : ResumePoint()

    /** 16词自由联想录到第几张词(0-based) */
    data class Level16(val firstEmptyIndex: Int) : ResumePoint()

    /** N→N/2 两两配对做到第几组(0-based) */
    data class Pairing(val level: Int, val pairIndex: Int) : ResumePoint()
}
