/*
 * Drives the home screen: it pulls a video URL out of pasted or clipboard text, asks the video
 * repository to parse it, and queues downloads into a folder the user picked or one resolved from
 * the URL. Each download path first asks the repository whether the current user may download. A
 * refusal opens a limit dialog, while a failed check lets the download go ahead without counting
 * it. Results reach the UI only through StateFlows: one HomeUiState, the limit and daily-welfare
 * dialog flags, and payment order strings that the screen clears after use. Creating the ViewModel
 * starts device registration or version sync and loads the payment mode.
 */
package com.example.xget.ui.screens.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.example.xget.data.local.FolderEntity
import com.example.xget.data.model.DownloadCheckResponse
import com.example.xget.data.model.MembershipPlan
import com.example.xget.data.model.VideoInfo
import com.example.xget.data.model.VideoResolution
import com.example.xget.data.repository.AuthRepository
import com.example.xget.data.repository.VideoRepository
import com.example.xget.util.isImageExtension
import dagger.hilt.android.lifecycle.HiltViewModel
import java.util.regex.Pattern
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

@HiltViewModel
class HomeViewModel @Inject constructor(
    private val repository: VideoRepository,
    private val authRepository: AuthRepository
) : ViewModel() {

    /**
     * Holds one state for the whole screen; each parse or download step overwrites it, and
     * resetState returns it to Idle.
     */
    private val _uiState = MutableStateFlow<HomeUiState>(HomeUiState.Idle)
    val uiState: StateFlow<HomeUiState> = _uiState.asStateFlow()
    
    /** 下载限制状态 */
    private val _downloadLimitState = MutableStateFlow(DownloadLimitState())
    /**
     * Set by showDownloadLimitDialog and cleared by dismissLimitDialog, which reads the type
     * before clearing it.
     */
    val downloadLimitState: StateFlow<DownloadLimitState> = _downloadLimitState.asStateFlow()
    
    // 每日福利弹窗状态
    private val _showDailyWelfareDialog = MutableStateFlow(false)
    /**
     * Only dismissLimitDialog sets this to true; no download path opens it directly.
     */
    val showDailyWelfareDialog: StateFlow<Boolean> = _showDailyWelfareDialog.asStateFlow()

    // 挽留套餐下单得到的订单字符串
    private val _retentionOrderString = MutableStateFlow<String?>(null)
    /**
     * A non-null value means an order is waiting to be paid; clearRetentionOrderString resets it.
     */
    val retentionOrderString: StateFlow<String?> = _retentionOrderString.asStateFlow()

    private val _retentionWeekPlan = MutableStateFlow<MembershipPlan?>(null)
    /**
     * Stays null until fetchRetentionWeekPlan succeeds.
     */
    val retentionWeekPlan: StateFlow<MembershipPlan?> = _retentionWeekPlan.asStateFlow()

    // 支付模式，取自应用配置，缺省为 "app"
    private val _paymentMode = MutableStateFlow("app")
    /**
     * Keeps "app" when the config call fails, throws, or returns a null payment_mode.
     */
    val paymentMode: StateFlow<String> = _paymentMode.asStateFlow()

    /**
     * Both calls launch their own coroutines, so neither waits for the other and they can finish
     * in either order.
     */
    init {
        checkAndRegisterDevice()
        checkAppConfig()
    }

    private fun checkAppConfig() {
        viewModelScope.launch {
            try {
                // Both a failed Result and a thrown exception are ignored, so paymentMode keeps
                // its current value.
                authRepository.fetchAppConfig().onSuccess { config ->
                    _paymentMode.value = config.payment_mode ?: "app"
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    private fun checkAndRegisterDevice() {
        viewModelScope.launch {
            try {
                // 如果没有登录用户信息，说明是首次安装或未登录状态，尝试静默注册设备
                val user = authRepository.currentUser.first()
                // Reads one snapshot of the current user with first(); no logged-in user means the
                // device is registered silently, otherwise only the version is synced.
                if (user == null) {
                    authRepository.deviceRegister()
                } else {
                    // 已登录用户：按需同步版本号
                    authRepository.syncAppVersionIfNeeded()
                }
            } catch (e: Exception) {
                // ignore
            }
        }
    }

    /**
     * WhileSubscribed(5000) keeps the upstream running for five seconds after the last collector
     * leaves, so a quick configuration change does not restart the query; the value is an empty
     * list until the first emission.
     */
    val folders: StateFlow<List<FolderEntity>> = repository.getAllFolders()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /** 文件夹带统计信息（下载数量和总大小）*/
    val foldersWithStats: StateFlow<List<FolderWithStats>> = combine(
        folders,
        repository.getAllDownloads()
    ) { folderList, downloadList ->
        folderList.map { folder ->
            val folderDownloads = downloadList.filter { it.folderId == folder.id }
            // Runs again whenever either folders or downloads emit. A download with a null
            // totalSize still counts toward videoCount but adds 0 bytes: sizes 100, null and 50
            // give videoCount 3 and totalSize 150.
            FolderWithStats(
                folder = folder,
                videoCount = folderDownloads.size,
                totalSize = folderDownloads.sumOf { it.totalSize ?: 0L }
            )
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * Fire-and-forget; neither success nor failure changes uiState.
     */
    fun createFolder(name: String) {
        viewModelScope.launch {
            repository.createFolder(name)
        }
    }

    fun deleteFolder(folderId: String) {
        viewModelScope.launch {
            repository.deleteFolder(folderId)
        }
    }

    fun renameFolder(folder: FolderEntity, newName: String) {
        viewModelScope.launch {
            repository.renameFolder(folder, newName)
        }
    }

    /**
     * 解析视频链接。
     * 支持从含杂散文字的输入中智能提取 URL，兼容分享文本。
     */
    fun parseUrl(rawInput: String) {
        val trimmed = rawInput.trim()
        if (trimmed.isBlank()) {
            _uiState.value = HomeUiState.Error("请输入链接")
            return
        }

        val urlPattern = Pattern.compile("(https?://\\S+)")
        val matcher = urlPattern.matcher(trimmed)
        // When nothing matches, the whole trimmed input is kept, and the scheme check below then
        // rejects it.
        val finalUrl = if (matcher.find()) matcher.group(1) ?: trimmed else trimmed

        if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
            _uiState.value = HomeUiState.Error("链接必须以 http:// 或 https:// 开头")
            return
        }

        viewModelScope.launch {
            // Loading is set inside the coroutine, so the checks above report errors without ever
            // showing Loading.
            _uiState.value = HomeUiState.Loading
            val result = repository.fetchVideoInfo(finalUrl)
            result.onSuccess { info ->
                val folder = repository.ensureRuleAndGetFolderByUrl(info.originalUrl)
                // The folder comes from the rule lookup on originalUrl and may be null; Success
                // carries it next to the parsed info.
                _uiState.value = HomeUiState.Success(info, folder)
            }
            result.onFailure { error ->
                _uiState.value = HomeUiState.Error(error.message ?: "解析失败", finalUrl)
            }
        }
    }

    /**
     * 开始下载。
     */
    fun startDownload(
        videoInfo: VideoInfo,
        resolution: VideoResolution,
        folder: FolderEntity?
    ) {
        viewModelScope.launch {
            // The single resolution is wrapped in a list so that it goes through the same
            // permission check and download path as a batch.
            enqueueDownload(videoInfo, listOf(resolution), folder)
        }
    }

    fun startBatchDownload(
        videoInfo: VideoInfo,
        resolutions: List<VideoResolution>,
        folder: FolderEntity?
    ) {
        // An empty selection does nothing, not even an error state.
        if (resolutions.isEmpty()) return
        viewModelScope.launch {
            enqueueDownload(videoInfo, resolutions, folder)
        }
    }

    /**
     * 快速解析与自动下载
     */
    fun parseAndAutoDownload(rawText: String) {
        // Unlike parseUrl, the raw text is matched without trimming first; it is trimmed only for
        // the no-match fallback, and the blank check runs after extraction.
        val urlPattern = Pattern.compile("(https?://\\S+)")
        val matcher = urlPattern.matcher(rawText)
        val finalUrl = if (matcher.find()) matcher.group(1) ?: rawText.trim() else rawText.trim()

        if (finalUrl.isBlank()) {
            _uiState.value = HomeUiState.Error("剪切板无有效链接")
            return
        }

        if (!finalUrl.startsWith("http://") && !finalUrl.startsWith("https://")) {
            _uiState.value = HomeUiState.Error("链接必须以 http:// 或 https:// 开头")
            return
        }

        viewModelScope.launch {
            // The permission check runs before parsing, so a refused user never triggers a parse
            // and uiState is not set to Loading.
            val user = authRepository.currentUser.first()
            val checkResult = repository.checkDownloadPermission(user?.id, user?.email)
            
            // A failed check gives null here, which becomes true, so only a successful check that
            // says no stops the download.
            val canDownload = checkResult.getOrNull()?.canDownload ?: true
            if (checkResult.isSuccess && !canDownload) {
                showDownloadLimitDialog(checkResult.getOrThrow())
                return@launch
            }

            _uiState.value = HomeUiState.Loading
            val parseResult = repository.fetchVideoInfo(finalUrl)
            parseResult.onSuccess { info ->
                val firstRes = info.resolutions.firstOrNull()
                if (firstRes != null) {
                    try {
                        // The folder always comes from the URL rule here, because the user picks
                        // none in this flow.
                        val folder = repository.ensureRuleAndGetFolderByUrl(info.originalUrl)
                        repository.downloadVideo(
                            videoInfo = info,
                            resolution = firstRes,
                            folderId = folder?.id
                        )
                        // 仅在权限检查成功时记录下载次数
                        if (checkResult.isSuccess && user?.id != null) {
                            // Counted only when the permission check itself succeeded, matching
                            // the rule in enqueueDownload.
                            repository.recordDownload(user.id)
                        }
                        _uiState.value = HomeUiState.DownloadStarted(folderName = folder?.name)
                    } catch (e: Exception) {
                        _uiState.value = HomeUiState.Error("下载失败: ${e.message}")
                    }
                } else {
                    _uiState.value = HomeUiState.Error("未找到可下载的视频")
                }
            }.onFailure { error ->
                _uiState.value = HomeUiState.Error(error.message ?: "解析失败", finalUrl)
            }
        }
    }

    /**
     * 根据后端返回的检查结果确定弹窗类型
     */
    private fun showDownloadLimitDialog(check: DownloadCheckResponse) {
        // dailyLimit==0 表示普通用户，需要会员
        val type = when (check.dailyLimit) {
            // A dailyLimit of 0 means membership is needed; any other value, for example 5, is
            // treated as the daily limit being reached.
            0 -> LimitType.MEMBER_REQUIRED   // 普通用户
            else -> LimitType.LIMIT_REACHED   // VIP 用户每日限额
        }
        // Opens the dialog with the message taken from the backend response.
        _downloadLimitState.value = DownloadLimitState(true, false, check.message, type)
    }

    /**
     * 下载前检查下载权限
     */
    private suspend fun enqueueDownload(
        videoInfo: VideoInfo,
        resolutions: List<VideoResolution>,
        folder: FolderEntity?
    ) {
        val user = authRepository.currentUser.first()
        val checkResult = repository.checkDownloadPermission(user?.id, user?.email)
        
        // An allowed download passes the user id along so it gets counted; a denied one only opens
        // the dialog and leaves uiState unchanged.
        checkResult.onSuccess { check ->
            if (check.canDownload) {
                performDownload(videoInfo, resolutions, folder, user?.id)
            } else {
                showDownloadLimitDialog(check)
            }
        }
        // 检查失败时放行（不阻塞用户），且不记录下载次数
        checkResult.onFailure {
            // Passing null means a download made after a failed check is never recorded.
            performDownload(videoInfo, resolutions, folder, null)
        }
    }

    /**
     * 实际执行下载并记录下载次数
     */
    private suspend fun performDownload(
        videoInfo: VideoInfo,
        resolutions: List<VideoResolution>,
        folder: FolderEntity?,
        userIdToRecord: String?
    ) {
        try {
            // A folder chosen by the caller wins; the URL rule is looked up only when no folder
            // was passed.
            var finalFolderId = folder?.id
            var folderName = folder?.name
            if (finalFolderId == null) {
                val autoFolder = repository.ensureRuleAndGetFolderByUrl(videoInfo.originalUrl)
                finalFolderId = autoFolder?.id
                folderName = autoFolder?.name
            }
            
            // 多个资源且全部为图片时，交给 downloadGallery 统一处理
            if (resolutions.size > 1 && resolutions.all { isImageExtension(it.format) }) {
                repository.downloadGallery(
                    videoInfo = videoInfo,
                    resolutions = resolutions,
                    folderId = finalFolderId
                )
            } else {
                // 逐个下载所选资源
                resolutions.forEach { res ->
                    repository.downloadVideo(
                        videoInfo = videoInfo,
                        resolution = res,
                        folderId = finalFolderId
                    )
                }
            }
            // 记录每日下载计数
            if (userIdToRecord != null) {
                // Recorded once per call, whatever the number of resolutions, and only after every
                // download call returned without throwing.
                repository.recordDownload(userIdToRecord)
            }
            _uiState.value = HomeUiState.DownloadStarted(folderName = folderName)
        } catch (e: Exception) {
            // An exception stops the rest of the loop and skips recording, so earlier items may
            // already be queued.
            _uiState.value = HomeUiState.Error("下载失败: ${e.message}")
        }
    }

    /** 关闭限制弹窗 */
    fun dismissLimitDialog(showWelfareIfMemberRequired: Boolean = true) {
        // The type has to be read before the reset below, because the reset discards it.
        val wasMemberRequired = _downloadLimitState.value.type == LimitType.MEMBER_REQUIRED
        _downloadLimitState.value = DownloadLimitState(show = false)
        
        // 每日福利弹窗显示逻辑
        if (showWelfareIfMemberRequired && wasMemberRequired && authRepository.isNewUserToday()) {
            // The welfare dialog opens only when the caller allows it, the closed dialog was
            // MEMBER_REQUIRED, and the user is new today.
            _showDailyWelfareDialog.value = true
        }
    }

    fun dismissDailyWelfareDialog() {
        _showDailyWelfareDialog.value = false
    }

    fun resetState() {
        _uiState.value = HomeUiState.Idle
    }

    /** 会员套餐下单得到的订单字符串 */
    private val _membershipPayUrl = MutableStateFlow<String?>(null)
    val membershipPayUrl: StateFlow<String?> = _membershipPayUrl.asStateFlow()
    fun createMembershipOrder(planId: Int = 1) {
        viewModelScope.launch {
            // With no logged-in user, an error is shown and no order is created.
            val user = authRepository.currentUser.first() ?: run {
                _uiState.value = HomeUiState.Error("请先登录")
                return@launch
            }
            val result = authRepository.createAppPayOrder(planId, user.id)
            if (result.isSuccess) {
                // This flow receives the orderString from the payment response, not a URL.
                _membershipPayUrl.value = result.getOrThrow().orderString
            } else {
                _uiState.value = HomeUiState.Error("创建订单失败: ${result.exceptionOrNull()?.message}")
            }
        }
    }
    fun clearPayUrl() {
        _membershipPayUrl.value = null
    }

    /**
     * 按套餐标签创建挽留订单；未登录时使用设备 ID。
     */
    fun createRetentionOrder(tag: String) {
        viewModelScope.launch {
            val user = authRepository.currentUser.first()
            // Guests are identified by device ID, so a retention order can be created without
            // logging in.
            val userId = user?.id ?: authRepository.getDeviceId()
            val result = authRepository.createAppPayOrderByTag(tag, userId)
            result.onSuccess { payResponse ->
                _retentionOrderString.value = payResponse.orderString
            }
            result.onFailure { error ->
                _uiState.value = HomeUiState.Error("创建订单失败: ${error.message}")
            }
        }
    }

    /** 清除挽留订单状态 */
    fun clearRetentionOrderString() {
        _retentionOrderString.value = null
    }


    fun fetchRetentionWeekPlan() {
        viewModelScope.launch {
            // Always asks for the fixed "retention_week" tag; a failure keeps the previous plan.
            val result = authRepository.getRetentionPlan("retention_week")
            result.onSuccess { plan ->
                _retentionWeekPlan.value = plan
            }
        }
    }

    /** 阻塞当前线程获取当前已登录用户 ID */
    @Throws(InterruptedException::class)
    fun getCurrentUserId(): String? {
        // Blocks the calling thread until currentUser emits once, then returns null when no user
        // is logged in.
        return runBlocking {
            authRepository.currentUser.first()?.id
        }
    }
}
