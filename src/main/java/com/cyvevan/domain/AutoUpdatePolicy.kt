package com.cyvevan.domain

/**
 * Ilovaning "yangilanish bormi?" tekshiruvi uchun sof qoidalar.
 * Tekshiruv kuniga bir marta bo'ladi; foydalanuvchi allaqachon "rad etgan"
 * versiya qayta e'lon qilinmaydi.
 */
object AutoUpdatePolicy {
    /** Kamida shuncha ms oraliqda ko'pi bilan bir marta tekshiriladi. */
    const val CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000

    /** Tekshirish vaqtimi? Hech qachon tekshirilmagan (lastCheckAt=0) — ha. */
    fun shouldCheck(now: Long, lastCheckAt: Long): Boolean {
        if (lastCheckAt <= 0L) return true
        // Without this, a clock set back would block checks until it passes lastCheckAt again.
        if (now < lastCheckAt) return true // soat orqaga ketgan
        // The interval is 86,400,000 ms, and exactly that gap already counts as due.
        return now - lastCheckAt >= CHECK_INTERVAL_MS
    }

    /**
     * Yangi versiya haqida eslatma ko'rsatiladimi? Faqat mavjud versiya
     * foydalanuvchi rad etgan versiyadan yuqori bo'lsa.
     */
    fun shouldPrompt(availableVersionCode: Int, dismissedVersionCode: Int): Boolean =
        availableVersionCode > dismissedVersionCode
}
