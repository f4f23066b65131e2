/*
 * Copies a finished file into the shared gallery. The two public methods pick the Video or Images
 * collection, the folder and a fallback MIME type, and save does the work. On Android 10 and up,
 * save inserts a pending row under Movies/Xget or Pictures/Xget, streams the bytes in, then clears
 * the pending flag. On older versions it copies the file into the public folder first and
 * registers its path.
 */
package com.example.xget.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject

/**
 * Copies downloaded files into the system gallery (MediaStore), under Movies/Xget or Pictures/Xget.
 */
class MediaStoreHelper @Inject constructor(
    @ApplicationContext private val context: Context
) {
    fun saveVideoToGallery(file: File, title: String): Uri? =
        save(file, title, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_MOVIES, "video/mp4")

    fun saveImageToGallery(file: File, title: String): Uri? =
        save(file, title, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Environment.DIRECTORY_PICTURES, "image/jpeg")

    /**
     * Returns the new item's Uri, or null when any step fails; a half-written item is removed.
     */
    private fun save(file: File, title: String, collection: Uri, directory: String, defaultMime: String): Uri? {
        val extension = file.extension.lowercase()
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: defaultMime
        // Runs of path-unsafe characters and whitespace become one underscore. The result is cut
        // to 60 characters and made unique with the current millis. For example, title "My clip:
        // v2" with an mp4 file gives My_clip_v2_<millis>.mp4.
        val displayName = title.replace(Regex("[\\\\/:*?\"<>|\\s]+"), "_").take(60) + "_" + System.currentTimeMillis() + "." + extension
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, displayName)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.MediaColumns.RELATIVE_PATH, "$directory/Xget")
                // IS_PENDING 1 hides the item from other apps until the write below finishes.
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            } else {
                val dir = File(Environment.getExternalStoragePublicDirectory(directory), "Xget").apply { mkdirs() }
                val target = File(dir, displayName)
                file.copyTo(target, overwrite = true)
                @Suppress("DEPRECATION")
                put(MediaStore.MediaColumns.DATA, target.absolutePath)
            }
        }
        val resolver = context.contentResolver
        val uri = try {
            resolver.insert(collection, values)
        } catch (e: Exception) {
            // A failed or null insert returns null, with nothing to clean up.
            null
        } ?: return null
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                resolver.openOutputStream(uri, "w")?.use { out -> file.inputStream().use { it.copyTo(out) } }
                    ?: throw IllegalStateException("无法写入相册")
                // Clearing IS_PENDING is what makes the item visible in the gallery.
                resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            }
            uri
        } catch (e: Exception) {
            // Removes the row inserted above so that no empty or half-written entry stays behind.
            resolver.delete(uri, null, null)
            null
        }
    }
}
