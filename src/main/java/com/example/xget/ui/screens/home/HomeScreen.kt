/*
 * Builds the app's home screen and three dialog composables it uses. A link typed into the field
 * or read from the clipboard goes to HomeViewModel. Its uiState then either opens the resolution
 * dialog, shows a toast, plays the flying-card animation or shows an error card. Each consumed
 * Success or DownloadStarted is reset straight away so it fires only once. The folder list, with
 * create, rename and delete dialogs, sits below. The download-limit and daily-welfare dialogs send
 * the user to native payment, an external browser or the in-app WebView, depending on the view
 * model's paymentMode string.
 */
package com.example.xget.ui.screens.home

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.core.view.WindowCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.example.xget.data.local.FolderEntity
import com.example.xget.data.model.MembershipPlan
import com.example.xget.data.model.VideoInfo
import com.example.xget.ui.navigation.Screen
import com.example.xget.ui.screens.common.SectionHeader
import com.example.xget.ui.screens.common.VideoResultDialog
import com.example.xget.util.AlipayHelper
import com.example.xget.util.isImageExtension
import kotlinx.coroutines.delay

// 品牌色
internal val PrimaryBlue = Color(0xFF2196F3)
/**
 * Top and bottom stops of the vertical gradient behind the quick-download card.
 */
private val GradientStart = Color(0xFFE0F4FF)
private val GradientEnd = Color(0xFFB3E5FC)

/**
 * Holds dialog visibility, targets and the link text as remembered local state. It reads
 * everything else from HomeViewModel's flows.
 */
@Composable
fun HomeScreen(
    navController: NavController,
    viewModel: HomeViewModel = hiltViewModel()
) {
    // The State object is kept as well as the delegated value, because ParseStatusIcon is handed
    // the holder itself rather than a snapshot of the current state.
    val uiStateHolder = viewModel.uiState.collectAsState()
    val uiState by uiStateHolder
    // Kept as a MutableState so that UpdateUrlText and ParseUrlAction receive the same holder the
    // text field reads from.
    val urlTextState = remember { mutableStateOf("") }
    var urlText by urlTextState
    // The Success payload is copied into these locals so the dialog stays open after the view
    // model's state has been reset.
    var showDialog by remember { mutableStateOf(false) }
    var currentVideoInfo by remember { mutableStateOf<VideoInfo?>(null) }
    var currentSuggestedFolder by remember { mutableStateOf<FolderEntity?>(null) }
    val clipboardManager = LocalClipboardManager.current
    var showFlyingCard by remember { mutableStateOf(false) }
    var showCopyMessage by remember { mutableStateOf(false) }

    // 文件夹管理状态
    val showRenameFolderDialogState = remember { mutableStateOf(false) }
    var showRenameFolderDialog by showRenameFolderDialogState
    val renameFolderTargetState = remember { mutableStateOf<FolderEntity?>(null) }
    var renameFolderTarget by renameFolderTargetState
    val newFolderNameState = remember { mutableStateOf("") }
    var newFolderName by newFolderNameState
    val showDeleteFolderDialogState = remember { mutableStateOf(false) }
    var showDeleteFolderDialog by showDeleteFolderDialogState
    val deleteFolderTargetState = remember { mutableStateOf<FolderEntity?>(null) }
    var deleteFolderTarget by deleteFolderTargetState

    // Each collected flow triggers recomposition whenever the view model emits a new value.
    val downloadLimitState by viewModel.downloadLimitState.collectAsState()
    val orderInfo by viewModel.retentionOrderString.collectAsState()
    val weekPlan by viewModel.retentionWeekPlan.collectAsState()
    val showDailyWelfareDialog by viewModel.showDailyWelfareDialog.collectAsState()
    val context = LocalContext.current
    val activity = context as? Activity

    // 设置状态栏图标为深色（白色背景）
    DisposableEffect(Unit) {
        // The screen must be hosted by an Activity: with any other context the safe cast yields
        // null and the !! throws NullPointerException.
        val window = (context as? Activity)?.window!!
        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        // The previous appearance is captured before it is overwritten.
        // StatusBarAppearanceRestorer receives it together with the controller as this effect's
        // disposal result.
        val wasLight = windowInsetsController.isAppearanceLightStatusBars

        windowInsetsController.isAppearanceLightStatusBars = true // 白色背景用深色图标

        StatusBarAppearanceRestorer(windowInsetsController, wasLight)
    }

    // 解析成功后显示弹窗
    LaunchedEffect(uiState) {
        // Keyed on uiState, so every new state value cancels the running block and starts a fresh
        // one.
        when (val state = uiState) {
            is HomeUiState.Success -> {
                // The local copies are written before resetState, so the dialog keeps its data
                // once uiState moves on.
                currentVideoInfo = state.videoInfo
                currentSuggestedFolder = state.suggestedFolder
                showDialog = true
                // 立即重置状态，避免弹窗关闭后再次触发
                viewModel.resetState()
            }
            is HomeUiState.DownloadStarted -> {
                // 指定了文件夹时只显示 Toast
                if (state.folderName != null) {
                    // A toast is shown for a named folder and the flying card for the default
                    // target. In both cases the field is cleared and the state reset afterwards.
                    Toast.makeText(context, "视频已添加到 ${state.folderName} 文件夹", Toast.LENGTH_SHORT).show()
                } else {
                    // 否则显示下载卡片动画
                    showFlyingCard = true
                    // This suspends the effect for the 600 ms the flying card takes to animate. If
                    // uiState changes during that time, the effect is cancelled and urlText is not
                    // cleared; the card is still taken down, so the next download shows it again.
                    try {
                        delay(600)
                    } finally {
                        showFlyingCard = false
                    }
                }
                // Clearing the field only after the animation delay keeps the entered link visible
                // while the card flies.
                urlText = ""
                viewModel.resetState()
            }
            else -> {}
        }
    }

    // 拿到挽留订单串后调起支付宝支付
    LaunchedEffect(orderInfo) {
        // A null order string means there is nothing to pay, so the effect does nothing. Because
        // the effect is keyed on the string, emitting the same string again does not restart it.
        val orderString = orderInfo ?: return@LaunchedEffect
        // Payment needs an Activity. Without one, a toast is shown and clearRetentionOrderString
        // is called before the effect returns.
        if (activity == null) {
            Toast.makeText(context, "无法获取 Activity", Toast.LENGTH_SHORT).show()
            viewModel.clearRetentionOrderString()
            return@LaunchedEffect
        }
        // Reached when the view model publishes an order string, for example after
        // createRetentionOrder from the daily-welfare dialog in app mode.
        AlipayHelper.pay(activity, orderString, AlipayResultHandler(viewModel, context))
    }

    // 主体内容：纯白背景、顶栏、卡片分区
    Box(modifier = Modifier.fillMaxSize()) {
        // Modifier order matters here. The white background is applied before the status-bar
        // padding so it also covers the area under the bar, and scrolling applies inside the
        // padded area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .windowInsetsPadding(WindowInsets.statusBars)
                .verticalScroll(rememberScrollState())
        ) {
            // Tapping the title reads the system clipboard through ClipboardManager and hands the
            // text to parseAndAutoDownload.
            SectionHeader(
                title = "Xget",
                onClick = {
                    // 点击时读取系统剪切板内容
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as android.content.ClipboardManager
                    val clip = clipboard.primaryClip
                    val clipboardText = if (clip != null && clip.itemCount > 0) {
                        // Only the first clip item is used; coerceToText turns a non-text item
                        // into a string.
                        clip.getItemAt(0).coerceToText(context).toString()
                    } else {
                        ""
                    }
                    
                    if (clipboardText.isEmpty()) {
                        // parseAndAutoDownload is still called after this toast, with an empty
                        // string.
                        Toast.makeText(context, "读取到剪切板为空", Toast.LENGTH_SHORT).show()
                    } else {
                        // The preview is the first 20 characters followed by "...", which is
                        // appended even to short text: a 12-character link appears in full plus
                        // "...".
                        Toast.makeText(context, "已读取: ${clipboardText.take(20)}...", Toast.LENGTH_SHORT).show()
                    }
                    viewModel.parseAndAutoDownload(clipboardText)
                },
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 16.dp)
            )

            // 输入卡片区域
            Spacer(modifier = Modifier.height(20.dp))
            // 快速下载区域：渐变背景，圆角 20dp，内部白色卡片放输入框+圆形按钮
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 20.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Brush.verticalGradient(listOf(GradientStart, GradientEnd)))
                    .padding(horizontal = 24.dp, vertical = 52.dp)
            ) {
                // Elevation 0 keeps the white card flat on the gradient.
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    elevation = CardDefaults.cardElevation(defaultElevation = 0.dp)
                ) {
                    // Holds the input and the circular parse button side by side.
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // weight(1f) lets the input take all width left after the 12dp spacer and
                        // the 36dp button.
                        Box(modifier = Modifier.weight(1f)) {
                            // The placeholder is drawn underneath the text field in the same Box
                            // and only while the text is empty, so it disappears with the first
                            // typed character.
                            if (urlText.isEmpty()) {
                                Text(
                                    text = "请在此处粘贴视频链接...",
                                    color = Color.Gray,
                                    fontSize = 16.sp
                                )
                            }

                            // singleLine keeps pasted links on one line inside the card.
                            BasicTextField(
                                value = urlText,
                                onValueChange = UpdateUrlText(urlTextState),
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = TextStyle(
                                    color = Color.Black,
                                    fontSize = 16.sp
                                ),
                                singleLine = true
                            )
                        }

                        Spacer(modifier = Modifier.width(12.dp))
                        // The circular border is drawn on this outer Box. The IconButton inside
                        // has the same 36dp size, so its touch area matches the ring.
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .border(1.5.dp, PrimaryBlue, CircleShape),
                            contentAlignment = Alignment.Center // 关键：确保内部图标绝对居中
                        ) {
                            // Disabled while uiState is Loading, so a second parse cannot start
                            // while one is running.
                            IconButton(
                                onClick = ParseUrlAction(viewModel, urlTextState),
                                modifier = Modifier.size(36.dp),
                                enabled = uiState !is HomeUiState.Loading
                            ) {
                                // The icon is chosen from the state holder passed in, not from a
                                // value read here.
                                ParseStatusIcon(uiStateHolder)
                            }
                        }
                    }
                }
            }

            // 错误提示卡片，5 秒后自动重置
            if (uiState is HomeUiState.Error) {
                // An explicit cast is needed because uiState is a delegated local, which Kotlin
                // cannot smart-cast after the is-check.
                val error = uiState as HomeUiState.Error
                // Remembered inside the Error branch, so the flag is discarded when the card
                // leaves composition and starts as false the next time an error appears.
                val feedbackSubmittedState = remember { mutableStateOf(false) }
                val feedbackSubmitted by feedbackSubmittedState

                // Every new Error value restarts the 5000 ms countdown. When it expires,
                // resetState is called and the card disappears.
                LaunchedEffect(uiState) {
                    delay(5000)
                    viewModel.resetState()
                }

                Spacer(modifier = Modifier.height(16.dp))
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFFFFEBEE))
                ) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        // The message comes from the Error state as is.
                        Text(error.message, color = Color(0xFFD32F2F), style = MaterialTheme.typography.bodyMedium)
                        // Feedback is offered only when the error carries a URL. Pressing it
                        // submits the URL and the message as feedback and then switches to the
                        // thank-you text.
                        if (error.url != null) {
                            Spacer(modifier = Modifier.height(12.dp))
                            // SubmitErrorFeedback receives the same holder, which is how a
                            // submission swaps the button for the thank-you text.
                            if (feedbackSubmitted) {
                                Text(
                                    "✓ 已提交，感谢反馈！",
                                    color = Color(0xFF4CAF50),
                                    style = MaterialTheme.typography.bodySmall
                                )
                            } else {
                                TextButton(
                                    onClick = SubmitErrorFeedback(error, context, feedbackSubmittedState),
                                    colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFD32F2F))
                                ) {
                                    // The icon content is supplied by
                                    // ComposableSingletonsHomeScreenKt.warningIcon, called with
                                    // this RowScope.
                                    ComposableSingletonsHomeScreenKt.warningIcon(this)
                                    Spacer(modifier = Modifier.width(4.dp))
                                    Text("反馈此链接")
                                }
                            }
                        }
                    }
                }
            }

            // Space between the input area and the folder section.
            Spacer(modifier = Modifier.height(32.dp))

            // 获取带统计信息的文件夹列表
            val foldersWithStats by viewModel.foldersWithStats.collectAsState()

            // 新建文件夹弹窗状态
            var showCreateFolderDialog by remember { mutableStateOf(false) }

            // 文件夹区域
            FolderSection(
                folders = foldersWithStats,
                onFolderClick = { folder ->
                    navController.navigate("folder/${folder.id}")
                },
                onCreateClick = {
                    // 打开新建文件夹弹窗
                    showCreateFolderDialog = true
                },
                onRenameClick = { folder ->
                    renameFolderTarget = folder
                    newFolderName = folder.name
                    showRenameFolderDialog = true
                },
                onDeleteClick = { folder ->
                    deleteFolderTarget = folder
                    showDeleteFolderDialog = true
                }
            )

            // 新建文件夹弹窗
            if (showCreateFolderDialog) {
                // The dialog closes right after createFolder is called; the new folder appears
                // once foldersWithStats emits it.
                CreateFolderDialog(
                    onDismiss = { showCreateFolderDialog = false },
                    onConfirm = { folderName ->
                        viewModel.createFolder(folderName)
                        showCreateFolderDialog = false
                    }
                )
            }

            // 文件夹重命名对话框
            if (showRenameFolderDialog && renameFolderTarget != null) {
                // Shown only when both the flag and the target are set. The same
                // DismissRenameFolderDialog handles an outside tap and the cancel button.
                AlertDialog(
                    onDismissRequest = DismissRenameFolderDialog(showRenameFolderDialogState),
                    title = ComposableSingletonsHomeScreenKt.renameFolderTitle,
                    text = {
                        OutlinedTextField(
                            value = newFolderName,
                            onValueChange = UpdateNewFolderName(newFolderNameState),
                            label = ComposableSingletonsHomeScreenKt.folderNameLabel,
                            singleLine = true
                        )
                    },
                    confirmButton = {
                        TextButton(
                            onClick = RenameFolderConfirmAction(viewModel, newFolderNameState, renameFolderTargetState, showRenameFolderDialogState),
                            content = ComposableSingletonsHomeScreenKt.confirmLabel
                        )
                    },
                    dismissButton = {
                        TextButton(onClick = DismissRenameFolderDialog(showRenameFolderDialogState), content = ComposableSingletonsHomeScreenKt.renameCancelLabel)
                    }
                )
            }

            // Confirming hands the target holder and the flag holder to DeleteFolderAction.
            if (showDeleteFolderDialog && deleteFolderTarget != null) {
                // The warning text tells the user that the folder's videos are deleted along with
                // it and cannot be recovered.
                AlertDialog(
                    onDismissRequest = DismissDeleteFolderDialog(showDeleteFolderDialogState),
                    icon = { Icon(Icons.Default.Warning, contentDescription = null) },
                    title = ComposableSingletonsHomeScreenKt.deleteFolderTitle,
                    text = { Text("确定要删除 \"${deleteFolderTarget?.name}\" 吗？\n\n注意：此操作将永久删除文件夹内的所有视频，无法恢复！", color = Color.Red) },
                    confirmButton = {
                        TextButton(
                            onClick = DeleteFolderAction(viewModel, deleteFolderTargetState, showDeleteFolderDialogState),
                            colors = ButtonDefaults.textButtonColors(contentColor = Color(0xFFD32F2F)),
                            content = ComposableSingletonsHomeScreenKt.deleteLabel
                        )
                    },
                    dismissButton = {
                        TextButton(onClick = DismissDeleteFolderDialog(showDeleteFolderDialogState), content = ComposableSingletonsHomeScreenKt.cancelLabel)
                    }
                )
            }
        }

        // 所有文件夹列表
        val folders by viewModel.folders.collectAsState()

        // 分辨率选择弹窗
        if (showDialog && currentVideoInfo != null) {
            // Drawn inside the outer Box rather than the scrolling Column. The !! relies on the
            // enclosing null check, and each callback reads currentVideoInfo at the moment it
            // fires.
            VideoResultDialog(
                videoInfo = currentVideoInfo!!,
                folders = folders,
                suggestedFolder = currentSuggestedFolder,
                onDismiss = { showDialog = false },
                onCreateFolder = { folderName ->
                    // 创建新文件夹
                    viewModel.createFolder(folderName)
                },
                onResolutionSelected = { resolution, targetFolder ->
                    viewModel.startDownload(currentVideoInfo!!, resolution, targetFolder)
                    showDialog = false
                },
                onResolutionsSelected = { resolutions, targetFolder ->
                    // 检查是否都是图片类型
                    val allImages = resolutions.all { isImageExtension(it.format) }
                    // 多个选项且全部是图片时用批量下载
                    if (resolutions.size > 1 && allImages) {
                        // Batch download is used only when there are at least two resolutions and
                        // every format passes isImageExtension. A single item, or any list with a
                        // format that fails the check, is downloaded item by item. For an empty
                        // list, all() is true but the size test fails, so nothing downloads and
                        // the dialog still closes.
                        viewModel.startBatchDownload(currentVideoInfo!!, resolutions, targetFolder)
                    } else {
                        // 否则逐个下载
                        resolutions.forEach { resolution ->
                            viewModel.startDownload(currentVideoInfo!!, resolution, targetFolder)
                        }
                    }
                    showDialog = false
                }
            )
        }

        // 飞行卡片动画
        if (showFlyingCard) {
            // Declared after the Column so it draws on top. It stays for the 600 ms delay in the
            // uiState effect, which matches its own tween length.
            FlyingDownloadCard()
        }

        // 次数不足提示弹窗
        if (downloadLimitState.show) {
            // onDismiss calls dismissLimitDialog(true) and onOpenMembership calls
            // dismissLimitDialog(false) before routing the user.
            DownloadLimitDialog(
                state = downloadLimitState,
                onDismiss = {
                    viewModel.dismissLimitDialog(true)
                },
                onOpenMembership = {
                    viewModel.dismissLimitDialog(false)

                    // 使用支付模式导航
                    val paymentMode = viewModel.paymentMode.value
                    val membershipUrl = "https://app.example/membership"
                    
                    when (paymentMode.lowercase()) {
                        "app" -> {
                            // 使用原生 App 支付
                            navController.navigate(Screen.Payment.route)
                        }
                        "browser" -> {
                            // 用外部浏览器打开，传递用户ID
                            val userId = viewModel.getCurrentUserId()
                            // With a user id of 42 the page is opened with "?user_id=42" appended;
                            // without an id the bare address is used.
                            val webUrl = if (userId != null) {
                                "$membershipUrl?user_id=$userId"
                            } else {
                                membershipUrl
                            }
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
                            // Required for starting an activity from a non-activity context, and
                            // harmless from an activity.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            try {
                                // If no app can open the link, the exception is caught and the
                                // same URL is opened in the in-app WebView instead.
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                // 如果浏览器打不开，则跳内置页
                                val encodedUrl = java.net.URLEncoder.encode(
                                    webUrl,
                                    java.nio.charset.StandardCharsets.UTF_8.toString()
                                )
                                // The URL is encoded because it is placed into a navigation route,
                                // where its own slashes and query characters would otherwise break
                                // route matching.
                                navController.navigate(Screen.WebView.createRoute(encodedUrl))
                            }
                        }
                        "web", "webview" -> {
                            // 使用内置 WebView，传递用户ID
                            val userId = viewModel.getCurrentUserId()
                            val webUrl = if (userId != null) {
                                "$membershipUrl?user_id=$userId"
                            } else {
                                membershipUrl
                            }
                            val encodedUrl = java.net.URLEncoder.encode(
                                webUrl,
                                java.nio.charset.StandardCharsets.UTF_8.toString()
                            )
                            // Here the in-app WebView is used directly and no external app is
                            // tried.
                            navController.navigate(Screen.WebView.createRoute(encodedUrl))
                        }
                        else -> {
                            // 默认使用原生支付
                            navController.navigate(Screen.Payment.route)
                        }
                    }
                }
            )
        }

        // 每日福利弹窗
        if (showDailyWelfareDialog) {
            // 弹窗打开且尚无方案时获取方案
            LaunchedEffect(showDailyWelfareDialog) {
                // The key is always true inside this branch, so the effect runs once each time the
                // dialog enters composition. It fetches only if no plan is loaded yet.
                if (showDailyWelfareDialog && weekPlan == null) {
                    viewModel.fetchRetentionWeekPlan()
                }
            }

            // While weekPlan is null, the dialog shows its fallback price and updates once the
            // fetched plan is collected.
            DailyWelfareDialog(
                plan = weekPlan,
                onDismiss = {
                    viewModel.dismissDailyWelfareDialog()
                },
                onExperienceNow = {
                    viewModel.dismissDailyWelfareDialog()
                    
                    // 调用支付
                    val paymentMode = viewModel.paymentMode.value
                    val membershipUrl = "https://app.example/membership"
                    
                    when (paymentMode.lowercase()) {
                        "app" -> {
                            // Unlike the download-limit flow, "app" mode here creates a retention
                            // order; the orderInfo effect near the top then starts the Alipay
                            // payment. Unknown modes still go to the payment screen.
                            viewModel.createRetentionOrder(tag = "retention_week")
                        }
                        "browser" -> {
                            // 用外部浏览器打开，传递用户ID
                            val userId = viewModel.getCurrentUserId()
                            val webUrl = if (userId != null) {
                                "$membershipUrl?user_id=$userId"
                            } else {
                                membershipUrl
                            }
                            // Same browser-then-WebView fallback as in the download-limit dialog.
                            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(webUrl))
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            try {
                                context.startActivity(intent)
                            } catch (e: Exception) {
                                val encodedUrl = java.net.URLEncoder.encode(
                                    webUrl,
                                    java.nio.charset.StandardCharsets.UTF_8.toString()
                                )
                                navController.navigate(Screen.WebView.createRoute(encodedUrl))
                            }
                        }
                        "web", "webview" -> {
                            // 使用内置 WebView，传递用户ID
                            val userId = viewModel.getCurrentUserId()
                            val webUrl = if (userId != null) {
                                "$membershipUrl?user_id=$userId"
                            } else {
                                membershipUrl
                            }
                            val encodedUrl = java.net.URLEncoder.encode(
                                webUrl,
                                java.nio.charset.StandardCharsets.UTF_8.toString()
                            )
                            navController.navigate(Screen.WebView.createRoute(encodedUrl))
                        }
                        else -> {
                            // 默认使用原生支付
                            navController.navigate(Screen.Payment.route)
                        }
                    }
                }
            )
        }
    }
}

// --------------------- Daily Welfare Dialog ---------------------

@Composable
fun DailyWelfareDialog(
    plan: MembershipPlan?,
    onDismiss: () -> Unit,
    onExperienceNow: () -> Unit
) {
    // Shows "1.99" whenever the plan, or its price, is null, for example while the plan is still
    // being fetched.
    val priceText = plan?.price?.toString() ?: "1.99"

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
        ) {
            DailyWelfareContent(priceText = priceText, onExperienceNow = onExperienceNow, onDismiss = onDismiss)
        }
    }
}

/**
 * Three Animatables run in separate LaunchedEffects so they animate at the same time; inside one
 * coroutine each animateTo would wait for the previous one. After 300 ms of 600 the linear alpha
 * is at 0.5, while offset and scale follow their ease curve. The values are read inside
 * graphicsLayer, so each frame updates the layer without recomposing.
 */
@Composable
fun FlyingDownloadCard() {
    val density = LocalDensity.current
    val offsetY = remember { Animatable(0f) }
    val scale = remember { Animatable(1f) }
    val alpha = remember { Animatable(1f) }

    LaunchedEffect(Unit) {
        // translationY is in pixels, so the 400dp target is converted with the current density.
        offsetY.animateTo(targetValue = with(density) { 400.dp.toPx() }, animationSpec = tween(600, easing = FastOutSlowInEasing))
    }
    LaunchedEffect(Unit) {
        scale.animateTo(targetValue = 0.3f, animationSpec = tween(600, easing = FastOutSlowInEasing))
    }
    LaunchedEffect(Unit) {
        alpha.animateTo(targetValue = 0f, animationSpec = tween(600, easing = LinearEasing))
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                translationY = offsetY.value
                scaleX = scale.value
                scaleY = scale.value
                // this.alpha names the layer property, which the local Animatable called alpha
                // would otherwise hide.
                this.alpha = alpha.value
            },
        contentAlignment = Alignment.Center
    ) {
        // The card has no content; only its size, colour, shape and motion are shown.
        Card(
            modifier = Modifier.size(80.dp),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color(0xFF4CAF50)),
            elevation = CardDefaults.cardElevation(8.dp)
        ) {
        }
    }
}


/**
 * Wraps DownloadLimitContent in the same white 24dp card used by DailyWelfareDialog and passes
 * both callbacks through unchanged.
 */
@Composable
fun DownloadLimitDialog(state: DownloadLimitState, onDismiss: () -> Unit, onOpenMembership: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(24.dp), colors = CardDefaults.cardColors(containerColor = Color.White), elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)) {
            DownloadLimitContent(state = state, onOpenMembership = onOpenMembership, onDismiss = onDismiss)
        }
    }
}


/**
 * Draws one benefit line: a 40dp circle filled with bgIconColor holding a 20dp icon tinted
 * iconColor, then the text after a 16dp gap. The icon has no content description, so screen
 * readers announce only the text.
 */
@Composable
fun BenefitRow(item: BenefitItemData) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(modifier = Modifier.size(40.dp).background(item.bgIconColor, CircleShape), contentAlignment = Alignment.Center) {
            Icon(imageVector = item.icon, contentDescription = null, tint = item.iconColor, modifier = Modifier.size(20.dp))
        }
        Spacer(modifier = Modifier.width(16.dp))
        Text(text = item.text, color = Color(0xFF374151), fontSize = 15.sp, fontWeight = FontWeight.Medium)
    }
}
