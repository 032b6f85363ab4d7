/*
 * Runs the app-update flow as a state machine that the UI reads through a StateFlow. check() maps
 * the checker's result to a UI state, and startDownload() turns download events into Downloading,
 * Ready or Error. openInstaller() then hands the file to the system. Each action first reads the
 * current state and silently returns if it is the wrong one, so calls only take effect in check,
 * download, install order.
 */
package com.cyvevan.ui.update

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.cyvevan.R
import com.cyvevan.data.DownloadEvent
import com.cyvevan.data.UpdateInstaller
import com.cyvevan.domain.UpdateChecker
import com.cyvevan.domain.UpdateResult
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class UpdateViewModel(
    private val checker: UpdateChecker,
    private val installer: UpdateInstaller,
    private val application: Application,
) : ViewModel() {

    /**
     * Starts at Idle and is written only by this class.
     */
    private val _state = MutableStateFlow<UpdateUiState>(UpdateUiState.Idle)
    val state: StateFlow<UpdateUiState> = _state.asStateFlow()
    /**
     * Kept so dismiss() can cancel the download in progress.
     */
    private var downloadJob: Job? = null

    /** 触发检查更新。 */
    fun check() {
        _state.value = UpdateUiState.Checking
        viewModelScope.launch {
            _state.value = when (val result = checker.check()) {
                is UpdateResult.Available -> UpdateUiState.Available(result.info)
                UpdateResult.UpToDate -> UpdateUiState.UpToDate
                is UpdateResult.Error -> UpdateUiState.Error(result.message)
            }
        }
    }

    /** 用户确认下载新版本。 */
    fun startDownload() {
        // Downloading needs the info from an Available state, so the call does nothing in any
        // other state.
        val info = (_state.value as? UpdateUiState.Available)?.info ?: return

        // 先确认有“未知来源安装”权限，没有就引导去授权
        if (!installer.canInstallPackages()) {
            // The Available info is not carried into this state.
            _state.value = UpdateUiState.NeedPermission
            return
        }

        _state.value = UpdateUiState.Downloading(info)
        downloadJob = viewModelScope.launch {
            installer.downloadApk(info).collect { event ->
                when (event) {
                    is DownloadEvent.Progress -> _state.update { current ->
                        if (current is UpdateUiState.Downloading) {
                            // Updates only while still Downloading, so a late Progress event, such
                            // as downloaded=512 of total=2048, can't overwrite an Error or Idle
                            // state.
                            current.copy(downloaded = event.downloaded, total = event.total)
                        } else current
                    }
                    is DownloadEvent.Completed -> _state.value = UpdateUiState.Ready(info, event.file)
                    is DownloadEvent.Failed -> _state.value = UpdateUiState.Error(event.reason)
                }
            }
        }
    }

    /** 下载完成后，唤起系统安装器。 */
    fun openInstaller() {
        // Needs a Ready state with its downloaded file.
        val ready = _state.value as? UpdateUiState.Ready ?: return
        try {
            installer.openInstaller(ready.file)
            _state.value = UpdateUiState.Idle
        } catch (e: Exception) {
            // 安装器唤起失败
            val reason = e.message ?: e.javaClass.simpleName
            _state.value = UpdateUiState.Error(
                application.getString(
                    R.string.update_installer_error,
                    reason,
                    ready.file.absolutePath,
                )
            )
        }
    }

    /** 打开安装权限设置页，并回到空闲状态，授权后可再点一次下载。 */
    fun openPermissionSettings() {
        // Resets to Idle right after opening the settings page, without waiting for the user's
        // choice.
        installer.openInstallPermissionSettings()
        _state.value = UpdateUiState.Idle
    }

    fun dismiss() {
        // A running download stops too, so its end can't bring back the closed dialog.
        downloadJob?.cancel()
        _state.value = UpdateUiState.Idle
    }
}
