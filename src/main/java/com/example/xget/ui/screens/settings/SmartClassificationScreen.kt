/*
 * Renders the smart classification settings screen, which shows one of three views: a full-screen
 * form for adding a rule, a full-screen form for editing a rule, or the scrolling rule list. The
 * choice rests on two remembered state holders, a flag for adding and the rule being edited.
 * Rules, folders and the enabled flag come from view model flows collected as Compose state.
 * Domain parsing and folder-name suggestion are passed into the forms as view model function
 * references, so derived values recompute as the user types. Saving calls the view model and then
 * clears the state, which brings back the list.
 */
package com.example.xget.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.ContentPaste
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import com.example.xget.data.local.ClassificationRuleEntity
import com.example.xget.data.local.FolderEntity
import com.example.xget.ui.screens.download.SelectFolderDialog

@Composable
fun SmartClassificationScreen(
    navController: NavController,
    viewModel: SmartClassificationViewModel = hiltViewModel(),
) {
    // Enabled flag and rules are kept as State objects rather than delegated values, because the
    // list content receives the State holders themselves; folders is read directly, so it is
    // delegated.
    val isEnabled = viewModel.isSmartClassificationEnabled.collectAsState()
    val rules = viewModel.rules.collectAsState()
    val folders by viewModel.folders.collectAsState()
    // Each holder is kept as a MutableState and also as a delegated var over that same object, so
    // writes made by the list content and writes made here are seen by both.
    val showAddRuleDialogState = remember { mutableStateOf(false) }
    var showAddRuleDialog by showAddRuleDialogState
    val editingRuleState = remember { mutableStateOf<ClassificationRuleEntity?>(null) }
    var editingRule by editingRuleState

    // The add form is checked first, so if both states were set it would win; the early return
    // keeps the Scaffold and list out of the composition while a full-screen form is up.
    if (showAddRuleDialog) {
        AddRuleFullScreen(
            onDismiss = { showAddRuleDialog = false },
            onCreate = { videoLink ->
                viewModel.addRuleFromVideoLink(videoLink)
                showAddRuleDialog = false
            },
            parseDomain = viewModel::parseDomain,
            suggestFolderName = viewModel::suggestFolderName,
        )
        return
    }

    // A non-null rule selects the edit form; on save the view model is told to update that rule's
    // id, then clearing the state goes back to the list.
    editingRule?.let { rule ->
        EditRuleFullScreen(
            entity = rule,
            folders = folders,
            onDismiss = { editingRule = null },
            onSave = { domain, folder ->
                viewModel.updateRule(editingRule!!.id, domain, folder)
                editingRule = null
            },
            parseDomain = viewModel::parseDomain,
        )
        return
    }

    // Content padding adds the scaffold insets plus 8dp on top and 40dp at the bottom, so the
    // first and last items clear the system bars.
    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp),
            contentPadding = PaddingValues(
                top = padding.calculateTopPadding() + 8.dp,
                bottom = padding.calculateBottomPadding() + 40.dp,
            ),
        ) {
            // The helper returns a LazyListScope builder, which is applied to this LazyColumn's
            // scope by invoking it with this.
            SmartClassificationLazyContent(
                navController = navController,
                isEnabledState = isEnabled,
                viewModel = viewModel,
                showAddDialogState = showAddRuleDialogState,
                rulesState = rules,
                editingRuleState = editingRuleState,
            ).invoke(this)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun AddRuleFullScreen(
    onDismiss: () -> Unit,
    onCreate: (String) -> Unit,
    parseDomain: (String) -> String?,
    suggestFolderName: (String) -> String?,
) {
    // Clipboard manager and the link state are handed together to the paste action, so both typing
    // and pasting update the same value.
    val clipboard = LocalClipboardManager.current
    val videoLink = remember { mutableStateOf("") }
    val scrollState = rememberScrollState()
    // Derived chain: a link change reruns parseDomain, and suggestFolderName reruns only when the
    // parsed domain itself changes; a null domain gives an empty suggestion through orEmpty.
    val normalizedDomain = remember(videoLink.value) { parseDomain(videoLink.value) }
    val suggestedFolderName = remember(normalizedDomain) { normalizedDomain?.let { suggestFolderName(it) }.orEmpty() }
    // Creation needs both a parsed domain and a non-blank name; for example, text that parseDomain
    // rejects yields null, then "", so the create action stays disabled.
    val canCreate = normalizedDomain != null && suggestedFolderName.isNotBlank()
    val scheme = MaterialTheme.colorScheme

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = scheme.surfaceContainerLowest,
    ) {
        // The top bar gets the raw link state and canCreate; onCreate is passed straight through,
        // so the caller receives the link text and not the parsed domain.
        Scaffold(
            topBar = {
                AddRuleFullScreenContent(
                    colorScheme = scheme,
                    onDismiss = onDismiss,
                    onCreate = onCreate,
                    canCreate = canCreate,
                    videoLink = videoLink,
                    title = {
                        Text(
                            text = "添加分类规则",
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    },
                    dismissLabel = { Text("取消") },
                    createLabel = { Text("创建") },
                )
            },
            containerColor = scheme.surfaceContainerLowest,
        ) { padding ->
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(scrollState)
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(20.dp),
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // While no name can be suggested, the box shows placeholder text instead of an
                    // empty value.
                    RuleValueBox(
                        value = suggestedFolderName.ifBlank { "根据视频链接生成" },
                        leadingIcon = {
                            Row(
                                modifier = Modifier
                                    .background(scheme.secondaryContainer, RoundedCornerShape(6.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Icon(
                                    imageVector = Icons.Outlined.AutoAwesome,
                                    contentDescription = null,
                                    tint = scheme.onSecondaryContainer,
                                    modifier = Modifier.size(10.dp),
                                )
                                Spacer(Modifier.width(2.dp))
                                Text(
                                    text = "新",
                                    color = scheme.onSecondaryContainer,
                                    fontSize = 10.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                            }
                        },
                    )
                    Text(
                        text = "文件夹名会自动根据视频链接生成",
                        color = scheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }

                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null domain is shown as an empty string; the minimum height keeps the box
                    // at 150dp even when it is empty.
                    RuleValueBox(
                        value = normalizedDomain.orEmpty(),
                        modifier = Modifier.heightIn(min = 150.dp),
                    )
                    Text(
                        text = "根据粘贴的视频链接自动生成的规则域名",
                        color = scheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The field shows the shared link state, and each edit passes through
                    // VideoLinkUpdater bound to that same state.
                    TextField(
                        value = videoLink.value,
                        onValueChange = VideoLinkUpdater(videoLink),
                        modifier = Modifier.weight(1f),
                        placeholder = { Text("视频链接") },
                        singleLine = true,
                        shape = RoundedCornerShape(12.dp),
                        colors = TextFieldDefaults.colors(
                            unfocusedContainerColor = scheme.surface,
                            focusedContainerColor = scheme.surface,
                            unfocusedIndicatorColor = scheme.outlineVariant,
                            focusedIndicatorColor = scheme.primary,
                        ),
                    )
                    Spacer(Modifier.width(8.dp))
                    FilledTonalIconButton(
                        onClick = PasteVideoLinkAction(clipboard, videoLink),
                        modifier = Modifier.size(44.dp),
                    ) {
                        Icon(Icons.Outlined.ContentPaste, contentDescription = "粘贴视频链接")
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun EditRuleFullScreen(
    entity: ClassificationRuleEntity,
    folders: List<FolderEntity>,
    onDismiss: () -> Unit,
    onSave: (String, FolderEntity) -> Unit,
    parseDomain: (String) -> String?,
) {
    // Keyed on the rule id, so moving to another rule resets the input, while recompositions for
    // the same rule keep what the user typed.
    val domainInput = remember(entity.id) { mutableStateOf(entity.domain) }
    // Fall back to a case-insensitive name match when the folder id no longer resolves
    val selectedFolder = remember(entity.id, folders) {
        // Because folders is also a key, a new emission of the folder list recomputes this and
        // replaces any folder the user picked with the rule's resolved folder; if neither id nor
        // name matches, the value is null and saving is disabled.
        mutableStateOf(
            folders.find { it.id == entity.folderId }
                ?: folders.find { it.name.equals(entity.folderName, ignoreCase = true) },
        )
    }
    // The dialog flag is passed on as a holder so the content can open the picker, while the
    // delegate here reads and closes it.
    val showFolderDialogState = remember { mutableStateOf(false) }
    var showFolderDialog by showFolderDialogState
    val scrollState = rememberScrollState()
    val scheme = MaterialTheme.colorScheme
    val normalizedDomain = remember(domainInput.value) { parseDomain(domainInput.value) }
    // Save needs a parsed domain and a resolved folder; the raw input is never saved directly,
    // only normalizedDomain, which the top bar receives.
    val canSave = normalizedDomain != null && selectedFolder.value != null

    // Confirming with a null selection leaves the current folder unchanged; in every case the
    // dialog closes.
    if (showFolderDialog) {
        SelectFolderDialog(
            folders = folders,
            includeInternal = false,
            onDismiss = { showFolderDialog = false },
            onConfirm = { selected ->
                selected?.let { selectedFolder.value = it }
                showFolderDialog = false
            },
            title = "选择文件夹",
        )
    }

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = scheme.surfaceContainerLowest,
    ) {
        // Top bar and body come from helpers that return composable lambdas, which are invoked
        // here, with the scaffold padding passed to the body.
        Scaffold(
            topBar = {
                EditRuleFullScreenTopBar(scheme, onDismiss, onSave, normalizedDomain, selectedFolder, canSave).invoke()
            },
            containerColor = scheme.surfaceContainerLowest,
        ) { padding ->
            EditRuleFullScreenContent(scrollState, scheme, domainInput, selectedFolder, showFolderDialogState).invoke(padding)
        }
    }
}

@Composable
internal fun RuleValueBox(
    value: String,
    leadingIcon: @Composable (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    val scheme = MaterialTheme.colorScheme
    // The caller's modifier comes first, so a constraint such as heightIn applies to the whole
    // bordered box; border and background use the same 12dp shape so their edges line up.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, scheme.outlineVariant, RoundedCornerShape(12.dp))
            .background(scheme.surface, RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 6dp gap is added only when an icon is given, so plain values start right at the
        // padding.
        if (leadingIcon != null) {
            leadingIcon()
            Spacer(Modifier.width(6.dp))
        }
        Text(
            text = value,
            color = scheme.onSurface,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
