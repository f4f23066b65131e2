/*
 * One video entry that Gson reads by the annotated keys; every field is nullable, and "type1" and
 * "type" are distinct keys defaulting to null in the constructor.
 */
package com.example.xget.data.model

import com.google.gson.annotations.SerializedName

data class VideoItem(
    @SerializedName("title") val title: String?,
    @SerializedName("cover") val cover: String?,
    @SerializedName("duration") val duration: String?,
    @SerializedName("url") val url: String?,
    @SerializedName("type1") val type1: String? = null,
    @SerializedName("type") val type: String? = null,
    @SerializedName("size") val size: Long?,
    @SerializedName("quality") val quality: String?,
    @SerializedName("format") val format: String?
)
