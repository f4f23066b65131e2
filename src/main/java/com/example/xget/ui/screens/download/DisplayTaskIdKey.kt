/*
 * Maps each display item to its display task's id, used as its key.
 */
package com.example.xget.ui.screens.download

object DisplayTaskIdKey : (DownloadDisplayItem) -> Any {
    override fun invoke(item: DownloadDisplayItem): Any = item.displayTask.id
}
