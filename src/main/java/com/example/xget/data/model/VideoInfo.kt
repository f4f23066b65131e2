/*
 * Describes a video with its resolutions; it and VideoResolution both implement Serializable, so
 * whole instances can be serialized.
 */
package com.example.xget.data.model

import java.io.Serializable

data class VideoInfo(
    val id: String,
    val title: String,
    val description: String?,
    val thumbnailUrl: String,
    val platform: String,
    val originalUrl: String,
    val resolutions: List<VideoResolution>,
    val duration: String?
) : Serializable
