/*
 * Turns a local test id into a share link, syncing first when the test has no remote id yet.
 */
package com.cyvevan.domain

import com.cyvevan.data.entity.TestEntity
import com.cyvevan.data.sync.ShareClient

/**
 * 编排分享:
 * ① 未登录→NeedLogin ② 无此测验→Failed ③ remoteId 未就绪→先同步再读回,拿不到 remoteId→Failed
 * ④ ShareClient.share(token,remoteId,includeAnalysis=false)：有 url→Url;否则→Failed。
 */
class ShareTestUseCase(
    private val tokenProvider: () -> String?,
    private val sync: suspend () -> SyncOutcome,
    private val getById: suspend (Long) -> TestEntity?,
    private val shareClient: ShareClient,
) {
    suspend fun share(testId: Long, onPreparing: () -> Unit = {}): ShareResult {
        // The token is checked first, so a missing login returns NeedLogin even for an unknown
        // test id.
        val token = tokenProvider() ?: return ShareResult.NeedLogin
        var t = getById(testId) ?: return ShareResult.Failed
        // remoteId 未就绪：先同步，再读回
        if (t.remoteId == null) {
            // This runs before the sync so the caller can show progress. The sync outcome itself
            // is ignored; only the re-read remoteId decides whether sharing continues.
            onPreparing()
            sync()
            t = getById(testId) ?: return ShareResult.Failed
        }
        val rid = t.remoteId ?: return ShareResult.Failed
        val url = shareClient.share(token, rid, includeAnalysis = false) ?: return ShareResult.Failed
        return ShareResult.Url(url)
    }
}
