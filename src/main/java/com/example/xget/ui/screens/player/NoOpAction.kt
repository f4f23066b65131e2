/*
 * A single shared callback that does nothing when invoked.
 */
package com.example.xget.ui.screens.player

internal object NoOpAction : () -> Unit {
    override fun invoke() = Unit
}
