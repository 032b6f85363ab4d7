package com.cyvevan.data

/**
 * Built by parseUser; isAdmin and isPrivileged are false when the server omits them.
 */
data class AuthUser(
    val id: String,
    val email: String,
    val isAdmin: Boolean,
    val isPrivileged: Boolean,
    // 닉네임 — 설정되지 않았으면 null.
    val nickname: String? = null,
)
