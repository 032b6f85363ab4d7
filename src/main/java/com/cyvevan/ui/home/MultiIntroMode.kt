package com.cyvevan.ui.home

/**
 * Which multi intro Home shows: GATE before the first multi entry, INFO from the selection bar.
 * The state that holds it is null while no intro shows.
 */
internal enum class MultiIntroMode { GATE, INFO }
