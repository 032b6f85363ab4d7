package com.cyvevan.domain

/** 分享一次测验的结果（领域层）。 */
sealed class ShareResult {
    data class Url(val url: String) : ShareResult()
    /**
     * Returned before any lookup or sync when no token is available.
     */
    object NeedLogin : ShareResult()
    object Failed : ShareResult()    // 本地无此测验 / 拿不到 remoteId / 分享未返回链接
}
