/*
 * Plays a local file with ExoPlayer inside a PlayerView whose built-in controller is off, and
 * draws its own overlay. All playback, gesture and panel state are MutableState holders created
 * here and passed to helper objects such as PlayerStateListener, the drag handlers and ToggleLock,
 * so the screen and those pieces read and write one shared set of values. videoPath feeds
 * loadPlaylist, and activeVideoPath drives which item is set, prepared and played. The listener
 * and a polling loop keep the position current, and drags write gestureAction and gestureValue,
 * which show as a centred label.
 */
package com.example.xget.ui.screens.player

import android.app.Activity
import android.content.Context
import android.media.AudioManager
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.WindowCompat
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import androidx.navigation.NavController
import java.io.File
import kotlinx.coroutines.delay

// State accessors the control pieces share; each reads or writes the state it is given.
internal fun gestureAction(state: MutableState<GestureAction?>) = state.value
internal fun setGestureAction(state: MutableState<GestureAction?>, value: GestureAction?) { state.value = value }
internal fun gestureValue(state: MutableState<Float>) = state.value
internal fun setGestureValue(state: MutableState<Float>, value: Float) { state.value = value }
internal fun isLocked(state: MutableState<Boolean>) = state.value
internal fun setLocked(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun setControlsVisible(state: MutableState<Boolean>, value: Boolean) { state.value = value }
internal fun isPlaying(state: MutableState<Boolean>) = state.value
internal fun currentPosition(state: MutableState<Long>) = state.value
internal fun duration(state: MutableState<Long>) = state.value

/**
 * Minutes are not wrapped into hours: 3,725,000 ms gives 3725000/60000 = 62 minutes and 3725 % 60
 * = 5 seconds, so "62:05".
 */
private fun formatTime(ms: Long): String = "%02d:%02d".format(ms / 60000, ms / 1000 % 60)

/**
 * Full-screen player for a downloaded file (videoPath is the task's save path), with the other
 * completed videos of its folder as a playlist.
 */
@Composable
fun VideoPlayerScreen(
    navController: NavController,
    videoPath: String,
    viewModel: VideoPlayerViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val activity = context as? Activity
    val playlist by viewModel.playlist.collectAsState()
    val currentVideo by viewModel.currentVideo.collectAsState()

    // A remember without keys builds one player for the life of this composition, using the
    // context seen on first composition.
    val exoPlayer = remember { ExoPlayer.Builder(context).build() }
    val audioManager = remember { context.getSystemService(Context.AUDIO_SERVICE) as AudioManager }
    // The stream's maximum volume is read once and passed to the vertical drag handler with
    // audioManager.
    val maxVolume = remember { audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) }

    val isPlaying = remember { mutableStateOf(false) }
    val duration = remember { mutableStateOf(0L) }
    val currentPosition = remember { mutableStateOf(0L) }
    val bufferedPosition = remember { mutableStateOf(0L) }
    val isVideoReady = remember { mutableStateOf(false) }
    val isControlsVisible = remember { mutableStateOf(true) }
    val isLocked = remember { mutableStateOf(false) }
    val gestureAction = remember { mutableStateOf<GestureAction?>(null) }
    val gestureValue = remember { mutableStateOf(0f) }
    val showPlaylist = remember { mutableStateOf(false) }
    // activeVideoPath is seeded from videoPath only once. Later playlist picks replace it, and
    // each change reloads the player through the effect below.
    val activeVideoPath = remember { mutableStateOf<String?>(videoPath) }
    // Speed and rotation use rememberSaveable, so they survive activity recreation while the other
    // holders here start fresh.
    val playbackSpeed = rememberSaveable(init = DefaultPlaybackSpeed)
    val rotation = rememberSaveable(init = DefaultRotationState)

    LaunchedEffect(videoPath) { viewModel.loadPlaylist(videoPath) }

    // The listener is added once per player and receives the state holders it writes. The
    // onDispose result comes from ReleasePlayerOnDispose(exoPlayer).
    DisposableEffect(exoPlayer) {
        exoPlayer.addListener(
            PlayerStateListener(isPlaying, exoPlayer, duration, isControlsVisible, currentPosition, bufferedPosition, isVideoReady)
        )
        ReleasePlayerOnDispose(exoPlayer)
    }
    // Every change of the active path replaces the media item and calls prepare and play. A null
    // path leaves the player as it is.
    LaunchedEffect(activeVideoPath.value) {
        val path = activeVideoPath.value ?: return@LaunchedEffect
        exoPlayer.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(path))))
        exoPlayer.prepare()
        exoPlayer.play()
    }
    // The listener reports positions on player events only; this follows the position while playing.
    LaunchedEffect(isPlaying.value) {
        // The loop checks isPlaying each tick, so the time text and slider step twice a second
        // while playing. When playback stops, the key changes, the effect restarts, and the loop
        // exits at once.
        while (isPlaying.value) {
            currentPosition.value = exoPlayer.currentPosition
            delay(500)
        }
    }
    // Keyed on both values, so any tap or play/pause change restarts the countdown. For example,
    // showing the controls while playing hides them 3000 ms later. While paused, nothing is
    // scheduled and the controls stay up.
    LaunchedEffect(isControlsVisible.value, isPlaying.value) {
        if (isControlsVisible.value && isPlaying.value) {
            delay(3000)
            setControlsVisible(isControlsVisible, false)
        }
    }

    // rotation.value is assigned directly as the activity's requestedOrientation on every change.
    // Without an activity, nothing happens.
    LaunchedEffect(rotation.value) { activity?.requestedOrientation = rotation.value }
    DisposableEffect(Unit) { RestoreOrientationOnDispose(activity) }
    // The current navigation bar colour and light-icon flag are read before the bar is forced to
    // black with light icons off. Both old values go to RestoreBarsOnDispose; with no activity,
    // all of them are null.
    DisposableEffect(Unit) {
        val window = activity?.window
        val insetsController = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        val previousColor = window?.navigationBarColor
        val previousLight = insetsController?.isAppearanceLightNavigationBars
        window?.navigationBarColor = android.graphics.Color.BLACK
        insetsController?.isAppearanceLightNavigationBars = false
        RestoreBarsOnDispose(window, previousColor, insetsController, previousLight)
    }

    // Three separate pointerInput blocks handle taps, horizontal drags and vertical drags. Only
    // the drag handlers are given isLocked; a tap toggles the controls even while locked.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                // A tap first clears any gesture label, then flips control visibility.
                detectTapGestures(onTap = { offset ->
                    ClearGestureOnTap(gestureAction)(offset)
                    setControlsVisible(isControlsVisible, !isControlsVisible.value)
                })
            }
            .pointerInput(exoPlayer) {
                // Horizontal drags form a seek: start and each move go through isLocked and write
                // gestureValue, release commits using position and duration, and cancel only
                // clears the gesture.
                detectHorizontalDragGestures(
                    onDragStart = SeekStartOnPress(isLocked, gestureAction),
                    onDragEnd = SeekCommitOnRelease(exoPlayer, isLocked, gestureAction, currentPosition, gestureValue, duration),
                    onDragCancel = ClearGestureOnSeekCancel(gestureAction),
                    onHorizontalDrag = HorizontalSeekDrag(this, isLocked, gestureAction, gestureValue)
                )
            }
            .pointerInput(exoPlayer) {
                // Vertical drags receive the activity, audioManager and maxVolume for brightness
                // and volume; ending or cancelling the drag clears the gesture label.
                detectVerticalDragGestures(
                    onDragEnd = ClearGestureOnDragEnd(gestureAction),
                    onDragCancel = ClearGestureOnDragCancel(gestureAction),
                    onVerticalDrag = VerticalDragGesture(this, activity, audioManager, maxVolume, isLocked, gestureAction, gestureValue)
                )
            }
    ) {
        // useController = false turns off PlayerView's built-in controls, so this overlay supplies
        // every control. The factory runs once and attaches the remembered player.
        AndroidView(
            factory = { PlayerView(it).apply { player = exoPlayer; useController = false } },
            modifier = Modifier.fillMaxSize()
        )
        // The spinner stays until isVideoReady, which only the listener sets.
        if (!isVideoReady.value) {
            CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color.White)
        }

        // For Seek, the label's sign picks the word and toInt truncates the seconds, so 12.7 shows
        // "快进 12 秒" and -5 shows "快退 5 秒". Brightness and volume treat the value as a fraction, so
        // 0.45 shows 45%.
        gestureAction.value?.let { action ->
            val value = gestureValue.value
            val label = when (action) {
                GestureAction.Seek -> "${if (value >= 0) "快进" else "快退"} ${kotlin.math.abs(value).toInt()} 秒"
                GestureAction.Brightness -> "亮度 ${(value * 100).toInt()}%"
                GestureAction.Volume -> "音量 ${(value * 100).toInt()}%"
            }
            Text(
                label,
                color = Color.White,
                modifier = Modifier
                    .align(Alignment.Center)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(8.dp))
                    .padding(16.dp)
            )
        }

        // The lock button shows whenever the controls are visible, even while locked, so the user
        // can unlock. Everything else below needs the screen unlocked.
        if (isControlsVisible.value) {
            IconButton(
                onClick = ToggleLock(isLocked, isControlsVisible),
                modifier = Modifier.align(Alignment.CenterStart).padding(16.dp),
                content = { LockIcon(isLocked)() }
            )
        }
        if (isControlsVisible.value && !isLocked.value) {
            // The title comes from the playlist entry matching the active path, then
            // currentVideo's title, then an empty string, for example before the playlist loads.
            val title = playlist.firstOrNull { it.savePath == activeVideoPath.value }?.title ?: currentVideo?.title ?: ""
            Row(
                modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).background(Color.Black.copy(alpha = 0.4f)).padding(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { navController.popBackStack() }, content = videoPlayerBackIcon)
                Text(title, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                TextButton(onClick = CyclePlaybackSpeed(exoPlayer, playbackSpeed)) {
                    with(PlaybackSpeedLabel(playbackSpeed)) { Content() }
                }
                IconButton(onClick = ToggleRotation(rotation), content = videoPlayerRotateIcon)
                IconButton(onClick = ShowPlaylistAction(showPlaylist), content = videoPlayerPlaylistIcon)
            }
            Row(
                modifier = Modifier.align(Alignment.Center),
                horizontalArrangement = Arrangement.spacedBy(32.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = RewindTenSeconds(exoPlayer), content = videoPlayerRewindIcon)
                IconButton(onClick = TogglePlayPause(exoPlayer), content = { PlayPauseIcon(isPlaying)() })
                IconButton(onClick = ForwardTenSeconds(exoPlayer), content = videoPlayerForwardIcon)
            }
            Row(
                modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).background(Color.Black.copy(alpha = 0.4f)).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The slider works in milliseconds. coerceAtLeast(1) keeps the range valid before
                // the duration is known, so a 0 duration gives 0f..1f.
                Text(formatTime(currentPosition.value), color = Color.White)
                Slider(
                    value = currentPosition.value.toFloat(),
                    onValueChange = SeekSliderChange(exoPlayer, isControlsVisible),
                    valueRange = 0f..duration.value.coerceAtLeast(1L).toFloat(),
                    modifier = Modifier.weight(1f).padding(horizontal = 8.dp)
                )
                Text(formatTime(duration.value), color = Color.White)
            }
        }

        // The full-screen clickable Box behind the panel closes the playlist on an outside tap.
        // The panel's own no-op click consumes taps inside it, so they do not reach that Box.
        if (showPlaylist.value) {
            Box(modifier = Modifier.fillMaxSize().clickable { showPlaylist.value = false })
            Column(
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .width(280.dp)
                    .fillMaxHeight()
                    .background(Color.Black.copy(alpha = 0.85f))
                    .clickable(onClick = NoOpAction)
                    .padding(16.dp)
            ) {
                Text("播放列表 (${playlist.size})", color = Color.White, style = MaterialTheme.typography.titleMedium)
                // The selection action gets activeVideoPath and showPlaylist, the two holders a
                // pick can change.
                val selectItem = SelectPlaylistItem(activeVideoPath, showPlaylist)
                LazyColumn {
                    // Items are keyed by id, and the entry whose savePath equals the active path
                    // is drawn in the primary colour.
                    items(playlist, key = { it.id }) { item ->
                        Text(
                            item.title,
                            color = if (item.savePath == activeVideoPath.value) MaterialTheme.colorScheme.primary else Color.White,
                            maxLines = 2,
                            overflow = TextOverflow.Ellipsis,
                            modifier = Modifier.fillMaxWidth().clickable { selectItem(item) }.padding(vertical = 12.dp)
                        )
                    }
                }
            }
        }
    }
}
