package com.cyvevan.ui.home

import com.cyvevan.data.entity.FolderEntity
import com.cyvevan.data.entity.TestEntity

/** 폴더(또는 미분류)에 속한 검사를 초안/완료로 분리해 그룹화. key(null)=미분류. */
fun buildSections(
    folders: List<FolderEntity>,
    drafts: List<TestEntity>,
    done: List<TestEntity>,
): List<FolderSection> {
    val sections = mutableListOf<FolderSection>()
    // Sections follow the order of folders.
    for (f in folders) {
        sections +=
            FolderSection(
                folderId = f.id,
                title = f.name,
                drafts = drafts.filter { it.folderId == f.id },
                done = done.filter { it.folderId == f.id },
            )
    }
    // Tests whose folder id is missing from this list count as unfiled, so none are dropped.
    val known = folders.map { it.id }.toSet()
    val unfiled =
        FolderSection(
            folderId = null,
            title = null,
            drafts = drafts.filter { it.folderId == null || it.folderId !in known },
            done = done.filter { it.folderId == null || it.folderId !in known },
        )
    // Unfiled goes last and only when non-empty; folder sections stay even when empty.
    if (unfiled.drafts.isNotEmpty() || unfiled.done.isNotEmpty()) sections += unfiled
    return sections
}

/**
 * 검사를 옮길 수 있는 폴더 후보 — 내 폴더와 편집 가능한(contribute) 공유 폴더만.
 */
fun validMoveTargets(folders: List<FolderEntity>): List<FolderEntity> =
    folders.filter { !(it.foreign && it.sharedPermission != "contribute") }
