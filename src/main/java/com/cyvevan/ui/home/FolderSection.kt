package com.cyvevan.ui.home

import com.cyvevan.data.entity.TestEntity

/** 폴더(또는 미분류)별 검사 그룹. folderId=null 이면 "미분류". */
data class FolderSection(
    val folderId: Long?,
    val title: String?,
    val drafts: List<TestEntity>,
    val done: List<TestEntity>,
)
