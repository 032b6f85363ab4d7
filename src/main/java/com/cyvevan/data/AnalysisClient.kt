package com.cyvevan.data

import com.cyvevan.domain.AnalysisPayload

/**
 * 분석 백엔드 추상화 — 작업 시작과 진행 상태 조회.
 */
interface AnalysisClient {
    /**
     * Both calls suspend; poll takes the job id of a started job.
     */
    suspend fun start(payload: AnalysisPayload): StartResult
    suspend fun poll(jobId: String): PollResult
}
