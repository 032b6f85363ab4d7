package com.cyvevan.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyvevan.data.AuthState
import com.cyvevan.data.SettingsStore
import com.cyvevan.data.entity.FolderEntity
import com.cyvevan.data.entity.TestEntity
import com.cyvevan.domain.AuthRepository
import com.cyvevan.domain.FolderRepository
import com.cyvevan.domain.ShareResult
import com.cyvevan.domain.ShareTestUseCase
import com.cyvevan.domain.SyncCoordinator
import com.cyvevan.domain.SyncStatus
import com.cyvevan.domain.TestRepository
import com.cyvevan.ui.multi.MULTI_MAX_TESTS
import com.cyvevan.ui.multi.MULTI_MIN_TESTS
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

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

class HomeViewModel(
    private val repo: TestRepository,
    private val sync: SyncCoordinator,
    private val isLoggedIn: () -> Boolean,
    private val folderRepo: FolderRepository,
    private val shareTestUseCase: ShareTestUseCase,
    private val settings: SettingsStore,
    private val authRepo: AuthRepository,
    authState: StateFlow<AuthState>,
    private val leaveSharedFolder: suspend (Long, String) -> Boolean = { _, _ -> false },
    private val shareFolderUseCase: suspend (Long, String) -> String? = { _, _ -> null },
) : ViewModel() {

    val syncStatus: StateFlow<SyncStatus> = sync.status

    init {
        // If logged in, request a sync as soon as the screen's model is created.
        if (isLoggedIn()) sync.requestSync()
    }

    private val query = MutableStateFlow("")
    private val scopes = MutableStateFlow(SearchScopes())
    private val _collapsedFolders = MutableStateFlow(settings.collapsedFolders)
    val collapsedFolders: StateFlow<Set<String>> = _collapsedFolders

    // flatMapLatest cancels the previous search or observe flow whenever the query or scopes
    // change, so only results for the latest input reach the UI. A blank query shows all done
    // tests, those received from shared folders included, otherwise the trimmed query is searched
    // in the chosen scopes.
    @OptIn(ExperimentalCoroutinesApi::class)
    val state: StateFlow<HomeUiState> = query.combine(scopes) { q, s -> q to s }
        .flatMapLatest { (q, sc) ->
            val doneFlow = if (q.isBlank()) repo.observeDone().combine(repo.observeForeignDone()) { own, foreign -> own + foreign }
                           else repo.searchDone(
                               q.trim(), sc.stimulus, sc.result, sc.associations,
                           )
            combine(folderRepo.observeActive(), repo.observeDrafts(), doneFlow) { folders, drafts, done ->
                HomeUiState(
                    sections = buildSections(folders, drafts, done),
                    folders = folders,
                    query = q,
                    scopes = sc,
                )
            }
        }
        .combine(repo.observeImported()) { st, imported -> st.copy(imported = imported) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), HomeUiState())

    // ── Multi-select / group training ─────────────────────────
    private val _selectionMode = MutableStateFlow(false)
    val selectionMode: StateFlow<Boolean> = _selectionMode
    private val _selected = MutableStateFlow<Set<Long>>(emptySet())
    val selected: StateFlow<Set<Long>> = _selected

    // ── Unlimited AI: balance from the profile (refreshProfile). null until fetched.
    private val _balance = MutableStateFlow<Int?>(null)
    val balance: StateFlow<Int?> = _balance.asStateFlow()
    private val _unlimitedAi = MutableStateFlow(false)
    val unlimitedAi: StateFlow<Boolean> = _unlimitedAi.asStateFlow()

    // Unlimited AI: reset balance and the unlimited flag on every auth state change so
    // they don't carry over between accounts; enterSelectionMode() fetches fresh values.
    init {
        viewModelScope.launch {
            // authState is a StateFlow, so this also runs once at creation with the current value,
            // not only on later changes.
            authState.collect {
                _balance.value = null
                _unlimitedAi.value = false
            }
        }
    }

    fun refresh() { sync.syncNow() }

    fun toggleFolderCollapsed(key: String) {
        // Persisted before the flow is updated, so observers never see a value that was not saved.
        val next = _collapsedFolders.value.let { if (key in it) it - key else it + key }
        settings.collapsedFolders = next
        _collapsedFolders.value = next
    }

    fun setQuery(q: String) { query.value = q }

    fun setScopeStimulus(on: Boolean) { scopes.value = scopes.value.copy(stimulus = on) }

    fun setScopeResult(on: Boolean) { scopes.value = scopes.value.copy(result = on) }

    fun setScopeAssociations(on: Boolean) { scopes.value = scopes.value.copy(associations = on) }

    fun softDelete(id: Long) = viewModelScope.launch {
        repo.softDelete(id)
        // Request a sync so the deletion reaches the server.
        sync.requestSync()
    }

    fun share(
        testId: Long,
        onUrl: (String) -> Unit,
        onNeedLogin: () -> Unit,
        onError: () -> Unit,
        onPreparing: () -> Unit = {},
    ) {
        viewModelScope.launch {
            when (val result = shareTestUseCase.share(testId, onPreparing)) {
                is ShareResult.Url -> onUrl(result.url)
                ShareResult.NeedLogin -> onNeedLogin()
                ShareResult.Failed -> onError()
            }
        }
    }

    fun moveTest(testId: Long, folderId: Long?) = viewModelScope.launch {
        folderRepo.moveTest(testId, folderId)
        sync.requestSync()
    }

    fun createFolderAndMove(name: String, testId: Long) = viewModelScope.launch {
        // The new folder's id is used directly. One sync covers both the create and the move.
        val id = folderRepo.create(name)
        folderRepo.moveTest(testId, id)
        sync.requestSync()
    }

    fun renameFolder(id: Long, name: String) = viewModelScope.launch {
        folderRepo.rename(id, name)
        sync.requestSync()
    }

    fun deleteFolderOnly(id: Long) = viewModelScope.launch {
        folderRepo.deleteFolderOnly(id)
        sync.requestSync()
    }

    fun deleteFolderWithTests(id: Long) = viewModelScope.launch {
        folderRepo.deleteFolderWithTests(id)
        sync.requestSync()
    }

    // ── Shared folders ───────────────────────────────────────────────────────
    fun leaveFolder(id: Long, remoteId: String, onError: () -> Unit = {}) = viewModelScope.launch {
        // Sync is requested only on success. The default lambda always returns false, so without
        // one onError runs.
        if (leaveSharedFolder(id, remoteId)) sync.requestSync() else onError()
    }

    fun shareFolder(
        id: Long, permission: String, onUrl: (String) -> Unit, onError: () -> Unit = {},
    ) = viewModelScope.launch {
        // The default lambda returns null, so without one onError always runs.
        val url = shareFolderUseCase(id, permission)
        if (url != null) onUrl(url) else onError()
    }
    // ── Multi-select ─────────────────────────────────────────────────────────
    fun enterSelectionMode() {
        _selectionMode.value = true
        // Entering selection mode always starts from an empty selection.
        _selected.value = emptySet()
        // Unlimited AI: refresh the balance banner from the profile.
        // Only authenticated users have a balance; anonymous stays null.
        if (isLoggedIn()) viewModelScope.launch {
            // A null profile leaves the values as they are, null and false after an auth change.
            authRepo.refreshProfile()?.let {
                _balance.value = it.balance
                _unlimitedAi.value = it.user.isAdmin || it.user.isPrivileged
            }
        }
    }
    fun exitSelectionMode() { _selectionMode.value = false; _selected.value = emptySet() }

    fun toggleSelection(test: TestEntity) {
        // Only done, server-backed (remoteId != null) tests are selectable.
        if (test.status != "done" || test.remoteId == null) return
        val cur = _selected.value
        _selected.value = if (test.id in cur) cur - test.id else cur + test.id
    }

    sealed class StartGate {
        object NeedConsent : StartGate()
        data class Proceed(val ids: List<Long>) : StartGate()
    }

    /** Null unless 3..15 tests are selected. Otherwise returns Proceed once consent has been
     *  granted, else NeedConsent. Consent is not set here; see grantMultiConsent(). */
    fun requestStartMulti(): StartGate? {
        // The list follows the set's iteration order. Being a set, it never holds duplicate ids.
        val ids = _selected.value.toList()
        // For example, 2 or 16 selected ids return null. 3 and 15 are both accepted.
        if (ids.size !in MULTI_MIN_TESTS..MULTI_MAX_TESTS) return null
        return if (settings.aiConsentGranted) StartGate.Proceed(ids) else StartGate.NeedConsent
    }

    // After this, requestStartMulti returns Proceed for a valid selection.
    fun grantMultiConsent() { settings.aiConsentGranted = true }
}
