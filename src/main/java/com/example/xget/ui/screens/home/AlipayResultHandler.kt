/*
 * Handles an AlipayResult by calling clearRetentionOrderString on the view model, then showing the
 * result's message in a short toast.
 */
package com.example.xget.ui.screens.home

import android.content.Context
import android.widget.Toast
import com.example.xget.util.AlipayResult

internal class AlipayResultHandler(private val viewModel: HomeViewModel, private val context: Context) : (AlipayResult) -> Unit {
    override fun invoke(result: AlipayResult) {
        viewModel.clearRetentionOrderString()
        Toast.makeText(context, result.message, Toast.LENGTH_SHORT).show()
    }
}
