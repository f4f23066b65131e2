/*
 * Builds the smart classification list as a function object applied to a LazyListScope. The rule
 * callbacks hand work back outward: edit stores the rule in editingRuleState, while toggle and
 * delete go through the view model.
 */
package com.example.xget.ui.screens.settings

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavController
import com.example.xget.data.local.ClassificationRuleEntity

// LazyColumn content of the smart classification screen: the header, then either
// the empty state or one row per classification rule.
internal class SmartClassificationLazyContent(
    private val navController: NavController,
    private val isEnabledState: State<Boolean>,
    private val viewModel: SmartClassificationViewModel,
    private val showAddDialogState: MutableState<Boolean>,
    private val rulesState: State<List<ClassificationRuleEntity>>,
    private val editingRuleState: MutableState<ClassificationRuleEntity?>
) : (LazyListScope) -> Unit {

    /**
     * Reads rulesState.value on every invocation, so each time the list content is rebuilt it
     * reflects the current rules.
     */
    override fun invoke(lazyListScope: LazyListScope) = with(lazyListScope) {
        item {
            SmartClassificationHeader(
                navController = navController,
                isEnabledState = isEnabledState,
                viewModel = viewModel,
                showAddDialogState = showAddDialogState
            )
        }
        // An empty list gets exactly one EmptyState item after the header.
        if (rulesState.value.isEmpty()) {
            item {
                EmptyState()
            }
        } else {
            // Rows are keyed by rule id, so ids must be unique. Toggling saves a copy that differs
            // only in isEnabled.
            items(
                items = rulesState.value,
                key = {
                    it.id
                }
            ) { rule ->
                RuleItem(
                    rule = rule,
                    onEdit = {
                        editingRuleState.value = rule
                    },
                    onToggle = { enabled ->
                        viewModel.updateRule(rule.copy(isEnabled = enabled))
                    },
                    onDelete = {
                        viewModel.deleteRule(rule.id)
                    }
                )
            }
        }
    }
}
