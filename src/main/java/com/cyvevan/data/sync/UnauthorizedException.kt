package com.cyvevan.data.sync

/** Avtorizatsiya xatosi — sessiya yaroqsiz. */
class UnauthorizedException : Exception("unauthorized")
