package com.cyvevan.data.sync

/** Tarmoq so'rovi natijasi. [Unauthorized] — qayta kirish kerak. */
sealed class ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>()
    /**
     * Typed Nothing, so Unauthorized and Failed fit any ApiResult<T>.
     */
    object Unauthorized : ApiResult<Nothing>()
    object Failed : ApiResult<Nothing>()
}
