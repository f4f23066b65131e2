/*
 * Builds a FolderEntity from a random UUID, the given name, null and 0, inserts it through
 * folderDao, and returns it.
 */
package com.example.xget.data.repository

import com.example.xget.data.local.FolderEntity
import java.util.UUID

internal suspend fun VideoRepository.createFolderEntity(name: String): FolderEntity {
    val id = UUID.randomUUID().toString()
    val entity = FolderEntity(id, name, null, 0)
    folderDao.insertFolder(entity)
    return entity
}
