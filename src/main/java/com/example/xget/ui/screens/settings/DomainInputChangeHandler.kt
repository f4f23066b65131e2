/*
 * Wraps a MutableState<String> in a callable object so that each text-field change writes the new
 * value straight into that state.
 */
package com.example.xget.ui.screens.settings

import androidx.compose.runtime.MutableState

class DomainInputChangeHandler(
    private val domainInput: MutableState<String>
) {
    operator fun invoke(value: String) {
        setDomainInput(domainInput, value)
    }
}

internal fun setDomainInput(domainInput: MutableState<String>, value: String) {
    domainInput.value = value
}
