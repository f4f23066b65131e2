/*
 * Gson maps JSON keys onto these nullable fields, so absent keys leave null.
 */
package com.example.xget.data.model

import com.google.gson.annotations.SerializedName

data class VideoInfoResponse(
    @SerializedName("uid") val uid: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("videos") val videos: List<VideoItem>?
)
