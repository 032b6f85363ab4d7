package com.cyvevan.ui.home

/**
 * Private, so only code in this file can use it.
 */
private enum class MultiIntroMode { GATE, INFO }
