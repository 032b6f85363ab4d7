/*
 * Builds the app's object graph once from a Context: one Room database, HTTP clients aimed at the
 * build's API base URL, a secure token store, settings and sync stores, and the repositories wired
 * on top of them. The HTTP clients that take a token read it through lambdas that call authStore
 * at request time, so a login after construction is picked up without rebuilding anything. One
 * SyncEngine serves the coordinator, the sharing use case, the multi-analysis repository and the
 * folder helpers, so every sync here runs the same engine. A folder invite token waits in
 * SettingsStore until a logged-in join attempt consumes it.
 */
package com.cyvevan.di

import android.content.Context
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import com.cyvevan.BuildConfig
import com.cyvevan.data.HttpAnalysisClient
import com.cyvevan.data.HttpAuthClient
import com.cyvevan.data.HttpMultiAnalysisClient
import com.cyvevan.data.SecureAuthStore
import com.cyvevan.data.SettingsStore
import com.cyvevan.data.SyncStore
import com.cyvevan.data.UpdateInstaller
import com.cyvevan.data.db.AppDatabase
import com.cyvevan.data.db.MultiAnalysisDao
import com.cyvevan.data.sync.HttpFolderShareClient
import com.cyvevan.data.sync.HttpShareClient
import com.cyvevan.data.sync.HttpSyncClient
import com.cyvevan.domain.AnalysisRepository
import com.cyvevan.domain.AuthRepository
import com.cyvevan.domain.FolderRepository
import com.cyvevan.domain.MultiAnalysisRepository
import com.cyvevan.domain.ShareTestUseCase
import com.cyvevan.domain.SyncCoordinator
import com.cyvevan.domain.SyncEngine
import com.cyvevan.domain.SyncOutcome
import com.cyvevan.domain.TestRepository
import com.cyvevan.domain.UpdateChecker
import com.cyvevan.domain.localeTagFor
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class AppContainer(context: Context) {

    /**
     * Built from applicationContext, like the stores below, so these long-lived objects keep the
     * application context rather than the Context that was passed in.
     */
    private val db = AppDatabase.build(context.applicationContext)

    val repository: TestRepository =
        TestRepository(db.testDao(), db.associationDao())

    val folderRepository: FolderRepository =
        FolderRepository(db, db.folderDao(), db.testDao())

    val updateChecker: UpdateChecker = UpdateChecker(
        BuildConfig.UPDATE_MANIFEST_URL,
        BuildConfig.VERSION_CODE,
    )

    val updateInstaller: UpdateInstaller = UpdateInstaller(context.applicationContext)

    val authStore: SecureAuthStore = SecureAuthStore(context.applicationContext)

    val shareClient: HttpShareClient = HttpShareClient(BuildConfig.API_BASE_URL)

    val folderShareClient: HttpFolderShareClient =
        HttpFolderShareClient(BuildConfig.API_BASE_URL)

    val authRepository: AuthRepository =
        AuthRepository(HttpAuthClient(BuildConfig.API_BASE_URL), authStore)

    val settingsStore: SettingsStore = SettingsStore(context.applicationContext)

    /**
     * Evaluated again on every call, so a changed analysisLocale setting applies to the next
     * request; when the setting is null it falls back to the tag derived from the device's default
     * language.
     */
    val analysisLocaleProvider: () -> String = {
        settingsStore.analysisLocale ?: localeTagFor(Locale.getDefault().language)
    }

    val analysisRepository: AnalysisRepository = AnalysisRepository(
        repo = repository,
        client = HttpAnalysisClient(BuildConfig.API_BASE_URL) { authStore.token() },
        locale = analysisLocaleProvider,
    )

    val syncStore: SyncStore = SyncStore(context.applicationContext)

    /**
     * SupervisorJob means one failed sync child does not cancel the scope, so later syncs can
     * still be launched on it.
     */
    private val syncScope: CoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private val syncEngine: SyncEngine = SyncEngine(
        db = db,
        testDao = db.testDao(),
        assocDao = db.associationDao(),
        client = HttpSyncClient(BuildConfig.API_BASE_URL),
        authStore = authStore,
        syncStore = syncStore,
        folderDao = db.folderDao(),
    )

    /**
     * The same lambda is handed to the coordinator and to the multi-analysis repository.
     */
    private val syncLambda: suspend () -> SyncOutcome = { syncEngine.sync() }

    val syncCoordinator: SyncCoordinator = SyncCoordinator(
        scope = syncScope,
        sync = syncLambda,
        syncStore = syncStore,
        // Drops data that belongs to the previous account.
        clearForeignLocal = {
            db.testDao().clearForeignPending()
            db.folderDao().clearForeignPending()
            db.multiAnalysisDao().deleteAll()
            settingsStore.pendingMultiJobId = null
            settingsStore.failedMultiJobId = null
        },
    )

    /**
     * This use case syncs by calling the engine directly, not through syncCoordinator.
     */
    val shareTestUseCase: ShareTestUseCase = ShareTestUseCase(
        tokenProvider = { authStore.token() },
        sync = { syncEngine.sync() },
        getById = { id -> db.testDao().getById(id) },
        shareClient = shareClient,
    )

    val multiAnalysisDao: MultiAnalysisDao = db.multiAnalysisDao()
    /**
     * The token and locale are passed as lambdas and are read on each request.
     */
    val multiAnalysisClient: HttpMultiAnalysisClient =
        HttpMultiAnalysisClient(BuildConfig.API_BASE_URL, { authStore.token() }, analysisLocaleProvider)
    val multiAnalysisRepository: MultiAnalysisRepository = MultiAnalysisRepository(
        testRepo = repository,
        client = multiAnalysisClient,
        dao = multiAnalysisDao,
        settings = settingsStore,
        syncNow = { syncLambda() },
    )

    /**
     * Returns false with no stored token or when the join call returns null; only after a
     * successful join does it run a full sync and return true.
     */
    suspend fun joinSharedFolder(token: String): Boolean {
        val auth = authStore.token() ?: return false
        if (folderShareClient.joinFolder(auth, token) == null) return false
        syncEngine.sync()
        return true
    }

    /**
     * Kept until consumePendingFolderInvite runs while a user is logged in.
     */
    fun stashFolderInvite(token: String) {
        settingsStore.pendingFolderToken = token
    }

    enum class InviteOutcome { NONE, NOT_LOGGED_IN, JOINED, FAILED }

    /**
     * NOT_LOGGED_IN leaves the token stashed for a later call; once a join has been attempted the
     * token is cleared whether it succeeded or failed, so the same invite is not retried.
     */
    suspend fun consumePendingFolderInvite(): InviteOutcome {
        val token = settingsStore.pendingFolderToken ?: return InviteOutcome.NONE
        if (authStore.token() == null) return InviteOutcome.NOT_LOGGED_IN
        val joined = joinSharedFolder(token)
        settingsStore.pendingFolderToken = null
        return if (joined) InviteOutcome.JOINED else InviteOutcome.FAILED
    }

    /**
     * Local removal happens only after the server reports the leave as successful; on false
     * nothing local changes.
     */
    suspend fun leaveSharedFolder(localFolderId: Long, remoteId: String): Boolean {
        val auth = authStore.token() ?: return false
        return if (folderShareClient.leaveFolder(auth, remoteId)) {
            folderRepository.removeForeignFolderLocally(localFolderId, remoteId)
            true
        } else false
    }

    suspend fun shareFolder(
        localFolderId: Long,
        permission: String,
    ): String? {
        // Returns null when logged out, when the folder still has no remote id after a sync, or
        // when the share call returns null; otherwise it syncs again and returns the share
        // client's result.
        val auth = authStore.token() ?: return null
        // A folder without a remote id is synced once so that it gets one.
        val remoteId = folderRepository.listActive().firstOrNull { it.id == localFolderId }?.remoteId ?: run {
            syncEngine.sync()
            folderRepository.listActive().firstOrNull { it.id == localFolderId }?.remoteId
                ?: return null
        }
        val outcome = folderShareClient.shareFolder(auth, remoteId, permission) ?: return null
        syncEngine.sync()
        return outcome
    }
}

/** Fails on read unless a container has been provided. */
val LocalAppContainer: ProvidableCompositionLocal<AppContainer> = compositionLocalOf<AppContainer> {
    error("AppContainer not provided")
}
