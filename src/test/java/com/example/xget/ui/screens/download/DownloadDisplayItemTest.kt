/*
 * Feeds buildDownloadDisplayItems a mixed task list and checks its output. Image tasks that share
 * a galleryGroupId merge into one gallery row with combined sizes, speed and status. A grouped
 * video keeps its own row. Rows that are not completed come before completed ones, and newer rows
 * come first within each part.
 */
package com.example.xget.ui.screens.download

import com.example.xget.data.local.DownloadTaskEntity
import org.junit.Assert.assertEquals
import org.junit.Test

class DownloadDisplayItemTest {
    /**
     * The extension chosen here only lands in savePath, which is how the grouping tells images
     * from videos. total may be null to stand for an unknown size.
     */
    private fun task(id: String, ext: String, status: Int, createdAt: Long, group: String? = null, total: Long? = 100, done: Long = 0) =
        DownloadTaskEntity(
            id = id, videoId = "v", title = id, thumbnailUrl = "", downloadUrl = "", savePath = "/d/$id.$ext",
            platform = "twitter", quality = "", totalSize = total, downloadedSize = done, status = status,
            speed = 10, createdAt = createdAt, galleryGroupId = group
        )

    @Test
    fun imagesOfAGroupBecomeOneGalleryRowAndCompletedRowsGoLast() {
        val items = buildDownloadDisplayItems(
            listOf(
                task("a1", "jpg", 3, createdAt = 10, group = "a", done = 100),
                task("a2", "png", 1, createdAt = 11, group = "a", total = null, done = 50),
                task("av", "mp4", 2, createdAt = 12, group = "a"),
                task("b1", "jpg", 3, createdAt = 20, group = "b"),
                task("b2", "jpg", 3, createdAt = 21, group = "b"),
                task("c1", "jpg", 2, createdAt = 5, group = "c"),
                task("c2", "jpg", 4, createdAt = 6, group = "c"),
                task("done", "mp4", 3, createdAt = 30)
            )
        )
        // Not completed first, newest first; a grouped video stays its own row.
        assertEquals(listOf("av", "a1", "c1", "done", "b1"), items.map { it.displayTask.id })
        assertEquals(listOf(false, true, true, false, true), items.map { it.isImageGallery })

        // Traced for group a: a1 has 100 of 100 and a2 has 50 of an unknown total. totalSize sums
        // only the known size (100), downloadedSize sums both (150), progress is capped at 1,
        // speed adds up to 10+10=20, and the running member makes the group status 1.
        val a = items[1].displayTask
        assertEquals("图集 · 2张图片", a.title)
        assertEquals(1, a.status)
        assertEquals(100L, a.totalSize)
        assertEquals(150L, a.downloadedSize)
        assertEquals(1f, a.progress)
        assertEquals(20L, a.speed)
        // Group c mixes paused and failed and shows paused. Group b, all completed, shows
        // completed.
        assertEquals(2, items[2].displayTask.status)
        assertEquals(3, items[4].displayTask.status)
    }
}
