package com.cyvevan.domain

/** Joriy ulashish holati. */
sealed class CurrentShare {
    data class Link(val url: String) : CurrentShare()
    /**
     * None means there is no link, which is distinct from Failed and NeedLogin.
     */
    object None : CurrentShare()
    /** Qayta kirish kerak. */
    object NeedLogin : CurrentShare()
    /** Xatolik. */
    object Failed : CurrentShare()
}
