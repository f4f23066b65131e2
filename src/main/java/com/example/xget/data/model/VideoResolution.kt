/*
 * One quality option of a video; title and duration default to null when not passed.
 */
package com.example.xget.data.model

import java.io.Serializable

data class VideoResolution(
    val quality: String,
    val url: String,
    val fileSize: Long?,
    val format: String?,
    val cover: String?,
    val title: String? = null,
    val duration: String? = null
) : Serializable
