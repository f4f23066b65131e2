/*
 * A full-screen image viewer. An effect asks ImageViewerViewModel to load the gallery for
 * imagePath, and the screen collects images and initialIndex. A HorizontalPager decodes each
 * page's file into a bitmap. A top bar overlays the pager with back, a page counter, and a save
 * button that calls saveImage on a coroutine and shows a toast with the outcome.
 */
package com.example.xget.ui.screens.player

import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import kotlinx.coroutines.launch

/**
 * Pager over the completed images of the tapped image's gallery (imagePath is its save path),
 * opened at that image; the save button copies the shown image to the system gallery.
 */
@Composable
fun ImageViewerScreen(
    navController: NavController,
    imagePath: String,
    viewModel: ImageViewerViewModel = hiltViewModel()
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val images by viewModel.images.collectAsState()
    val initialIndex by viewModel.initialIndex.collectAsState()
    // The page count lambda reads images.size, so the pager starts with zero pages and grows once
    // the gallery arrives.
    val pagerState = rememberPagerState { images.size }

    // Keyed on imagePath, so the gallery is loaded again only when a different path is passed.
    LaunchedEffect(imagePath) { viewModel.loadImages(imagePath) }
    // The gallery arrives after the first frame; the pager then moves to the tapped image.
    LaunchedEffect(images, initialIndex) { if (images.isNotEmpty()) pagerState.scrollToPage(initialIndex) }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
            val task = images[page]
            // Each file is decoded once per savePath and cached across recompositions. If
            // decodeFile returns null, as for a missing or unreadable file, the page stays black.
            val bitmap = remember(task.savePath) { BitmapFactory.decodeFile(task.savePath)?.asImageBitmap() }
            if (bitmap != null) {
                Image(bitmap, contentDescription = task.title, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize())
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter).background(Color.Black.copy(alpha = 0.4f)).padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            IconButton(onClick = { navController.popBackStack() }, content = imageViewerBackIcon)
            // The counter is 1-based: page 0 of 5 images reads "1 / 5". It stays blank while the
            // list is empty.
            Text(
                if (images.isEmpty()) "" else "${pagerState.currentPage + 1} / ${images.size}",
                color = Color.White,
                modifier = Modifier.weight(1f)
            )
            // getOrNull makes the tap do nothing when the list is empty or shorter than the
            // current page index.
            TextButton(
                onClick = {
                    val task = images.getOrNull(pagerState.currentPage) ?: return@TextButton
                    scope.launch {
                        // The scope comes from rememberCoroutineScope and is cancelled when the
                        // screen leaves composition, so a save still running at that moment ends
                        // without a toast.
                        val saved = viewModel.saveImage(task)
                        Toast.makeText(context, if (saved) "保存成功" else "保存失败", Toast.LENGTH_SHORT).show()
                    }
                },
                content = imageViewerSaveButtonContent
            )
        }
    }
}
