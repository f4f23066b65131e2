/*
 * Names three gesture kinds a player can tell apart: brightness, volume and seek.
 */
package com.example.xget.ui.screens.player

enum class GestureAction {
    Brightness, Volume, Seek
}
