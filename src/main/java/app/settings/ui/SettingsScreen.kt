/*
 * Builds a Compose settings screen that reads one UI state from SettingsViewModel and turns user
 * actions into view-model calls, along with the row, card, section and dialog composables it is
 * built from. SettingsScreen collects two state flows. It reacts to one-shot flags (store,
 * restart, logout, close, toast, exit) with LaunchedEffect blocks that call navigation callbacks.
 * Dialogs open either from view-model flags or from local remembered flags. PIN flows chain
 * dialogs through local state: a verify dialog must succeed before a change dialog opens, and each
 * PIN draft is cleared on every way in and out. Sections form an accordion keyed by one string, so
 * opening one closes the others.
 */
package app.settings.ui

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Audiotrack
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.ChildCare
import androidx.compose.material.icons.filled.ExitToApp
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.LiveTv
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Logout
import androidx.compose.material.icons.filled.Movie
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.Recommend
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.SportsSoccer
import androidx.compose.material.icons.filled.Subtitles
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.filled.Tv
import androidx.compose.material.icons.filled.Wifi
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.cbplayer.antenadus.R
import com.torbevio.cbplayer.feature.settings.SettingsViewModel

/**
 * Shows a quality label, a streaming hint and a fill bar for a measured speed, picking one of four
 * tiers by inclusive lower thresholds 75, 30 and 15. For example, speed = 45 fails the first check
 * and matches ">= 30", giving the lime color, "Boa" and "HD Streaming ✓". Exactly 75 already
 * counts as the top tier, and anything under 15, negatives included, lands in the else branch.
 */
@Composable
fun SpeedIndicator(speed: Double) {
    // Colors run from the shared success color down to the shared error color, with two literal
    // ARGB values for the middle tiers.
    val color = when {
        speed >= 75 -> SuccessColor
        speed >= 30 -> Color(0xFF84CC16)
        speed >= 15 -> Color(0xFFEAB308)
        else -> ErrorColor
    }
    // The label uses the same thresholds as the color. Change all three blocks together.
    val label = when {
        speed >= 75 -> "Excelente"
        speed >= 30 -> "Boa"
        speed >= 15 -> "Regular"
        else -> "Lenta"
    }
    // Third copy of the same thresholds, giving the streaming hint shown at the right of the label
    // row.
    val streaming = when {
        speed >= 75 -> "4K Streaming ✓"
        speed >= 30 -> "HD Streaming ✓"
        speed >= 15 -> "SD Streaming ✓"
        else -> "Streaming limitado"
    }
    Column {
        // SpaceBetween pins the quality label to the left edge and the streaming hint to the right
        // edge of the full width.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(
                text = "Qualidade: $label",
                color = color,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(text = streaming, color = Color.Gray, fontSize = 12.sp)
        }
        // Gap between the text row and the bar.
        Spacer(modifier = Modifier.height(8.dp))
        // Track of the bar; 150 Mbps fills it completely
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(Color.White.copy(alpha = 0.1f)),
        ) {
            // Fill fraction is speed divided by 150, clamped to 0..1. So 45 fills 0.3 of the
            // track, 150 or more fills all of it, and a negative speed leaves it empty. The
            // gradient fades the tier color to 70 percent alpha from left to right.
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .fillMaxWidth((speed.toFloat() / 150f).coerceIn(0f, 1f))
                    .clip(RoundedCornerShape(4.dp))
                    .background(Brush.horizontalGradient(listOf(color, color.copy(alpha = 0.7f)))),
            )
        }
    }
}


/**
 * Multi-select dialog over a list of names. The user toggles entries in a local draft set, and
 * only the confirm button hands the draft back, so dismissing leaves the caller's selection
 * untouched. The screen uses it for both blocked categories and allowed kids content.
 */
@Composable
fun ParentalCategoriesDialog(
    title: String,
    categories: List<String>,
    selectedCategories: Set<String>,
    onConfirm: (Set<String>) -> Unit,
    onDismiss: () -> Unit,
) {
    // Keyed on selectedCategories, so the draft is rebuilt from the caller's set whenever that set
    // changes. Otherwise the draft survives recompositions while the dialog stays open.
    val localSelected = remember(selectedCategories) { mutableStateOf(selectedCategories) }
    // No message text is given; the checklist is passed as the content slot instead.
    AppAlertDialog(
        title = title,
        message = null,
        content = {
            Column {
                // Membership is by string, so two entries with the same name share one checked
                // state and toggle together.
                categories.forEach { category ->
                    val checked = category in localSelected.value
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable {
                                // Set minus and plus build a new set, and assigning it to the
                                // state value is what triggers recomposition.
                                localSelected.value = if (checked) {
                                    localSelected.value - category
                                } else {
                                    localSelected.value + category
                                }
                            }
                            .padding(vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // onClick is null so the row's clickable is the only toggle target. The
                        // radio button only draws the checked state, and several rows can be
                        // checked at once.
                        RadioButton(selected = checked, onClick = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = category, color = Color.White)
                    }
                }
            }
        },
        confirmText = "Salvar",
        confirmEnabled = true,
        onConfirm = { onConfirm(localSelected.value) },
        dismissText = "Cancelar",
        onDismiss = onDismiss,
        onDismissRequest = onDismiss,
    )
}

/**
 * Full-width action row with an icon, a title, an optional subtitle and a trailing chevron. It
 * keeps no state beyond focus and just forwards clicks to onClick.
 */
@Composable
fun SettingsClickableItem(
    icon: ImageVector,
    title: String,
    subtitle: String? = null,
    iconColor: Color = AccentColor,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Focus is tracked locally only to tint the background; it starts false again whenever the row
    // re-enters composition.
    var isFocused by remember { mutableStateOf(false) }
    // Modifier order matters here. The background is drawn under the padded content,
    // onFocusChanged sits before focusable so it observes that node's focus, and padding comes
    // last so the whole padded area is clickable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isFocused) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f) else Color.Transparent,
            )
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .clickable(enabled = enabled, onClick = onClick)
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // When disabled, the icon and title turn gray and clickable ignores clicks, but the row
        // can still take focus and show the focus tint.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = if (enabled) iconColor else Color.Gray,
        )
        Spacer(modifier = Modifier.width(16.dp))
        // weight(1f) lets the text column take all width left after the icon and chevron, which
        // pushes the chevron to the end.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                color = if (enabled) Color.White else Color.Gray,
                fontSize = 14.sp,
            )
            // Without a subtitle the column holds only the title, so the row is shorter.
            if (subtitle != null) {
                Text(text = subtitle, color = Color.Gray, fontSize = 12.sp)
            }
        }
        Icon(
            imageVector = Icons.Default.ChevronRight,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.Gray,
        )
    }
}

/**
 * Read-only row showing a title on the left and a value on the right; it has no click or focus
 * handling.
 */
@Composable
fun SettingsInfoItem(icon: ImageVector, title: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = AccentColor,
        )
        Spacer(modifier = Modifier.width(16.dp))
        // The title takes the free width, so the value keeps its natural size on the right and a
        // long value squeezes the title instead.
        Text(
            text = title,
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 16.sp,
        )
        Text(text = value, color = Color.Gray, fontSize = 14.sp)
    }
}

/**
 * Switch row that does not hold its own checked value. Both the row click and the switch report
 * the new value through onCheckedChange, and the switch only moves once the caller passes a
 * changed checked.
 */
@Composable
fun SettingsSwitchItem(
    icon: ImageVector,
    title: String,
    subtitle: String?,
    checked: Boolean,
    enabled: Boolean,
    onCheckedChange: (Boolean) -> Unit,
) {
    var isFocused by remember { mutableStateOf(false) }
    // Clicking anywhere on the row sends the inverse of the current checked, the same value the
    // Switch itself would report, so both targets behave alike.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (isFocused) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f) else Color.Transparent,
            )
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .clickable(enabled = enabled) { onCheckedChange(!checked) }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(24.dp),
            tint = AccentColor,
        )
        Spacer(modifier = Modifier.width(16.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(text = title, color = Color.White, fontSize = 14.sp)
            if (subtitle != null) {
                Text(text = subtitle, color = Color.Gray, fontSize = 12.sp)
            }
        }
        // When enabled is false, both the switch and the row click are disabled, while the icon
        // keeps the accent tint.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = AccentColor,
                uncheckedThumbColor = Color.White,
                uncheckedTrackColor = Color.DarkGray,
            ),
        )
    }
}

/**
 * Card-style link with a focus outline; a click calls onClick only while enabled.
 */
@Composable
fun SettingsLinkCard(
    title: String,
    icon: ImageVector,
    subtitle: String? = null,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    var isFocused by remember { mutableStateOf(false) }
    // Focus wins over enabled. A focused card uses 0.12 even when disabled, an unfocused enabled
    // one 0.08, and an unfocused disabled one 0.04.
    val bgAlpha = if (isFocused) 0.12f else if (enabled) 0.08f else 0.04f
    // Border width drops to 0.dp when unfocused, so only a focused card shows the outline.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = if (isFocused) 2.dp else 0.dp,
                color = if (isFocused) MaterialTheme.colorScheme.primary.copy(alpha = 0.5f) else Color.Transparent,
                shape = RoundedCornerShape(16.dp),
            )
            .onFocusChanged { isFocused = it.isFocused }
            .focusable()
            .clickable(enabled = enabled, onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = bgAlpha)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (enabled) AccentColor else Color.Gray,
            )
            Spacer(modifier = Modifier.width(16.dp))
            // Title and optional subtitle share the free width between the icon and the chevron.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = if (enabled) Color.White else Color.Gray,
                    fontSize = 16.sp,
                )
                if (subtitle != null) {
                    Text(text = subtitle, color = Color.Gray, fontSize = 12.sp)
                }
            }
            Icon(
                imageVector = Icons.Default.ChevronRight,
                contentDescription = null,
                tint = Color.Gray,
            )
        }
    }
}

/**
 * Language picker dialog that only reports choices. onSelect updates the caller's draft, Salvar
 * calls onConfirm, and both Cancelar and an outside dismiss call onDismiss, so saving is entirely
 * up to the caller.
 */
@Composable
fun PreferredLanguageDialog(
    title: String,
    currentLanguage: AppLanguage,
    onSelect: (AppLanguage) -> Unit,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A plain Dialog with its own Surface, so the title, options and buttons are all laid out
    // here.
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), color = BackgroundColor) {
            Column(modifier = Modifier.padding(24.dp)) {
                Text(text = title, color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(modifier = Modifier.height(16.dp))
                // The group highlights currentLanguage, so the caller must feed back the draft it
                // updates in onSelect for the selection to move.
                AppLanguageChoiceRadioGroup(selected = currentLanguage, onSelect = onSelect)
                Spacer(modifier = Modifier.height(16.dp))
                // End-aligned buttons: Cancelar first, then Salvar.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    TextButton(onClick = onDismiss) { Text("Cancelar") }
                    TextButton(onClick = onConfirm) { Text("Salvar") }
                }
            }
        }
    }
}

// =====================================================================
// MAIN SETTINGS SCREEN
// =====================================================================
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit,
    onOpenLink: (String) -> Unit,
    onOpenSportsSchedule: () -> Unit,
    onRefreshContent: () -> Unit,
    onRestartApp: () -> Unit,
    onExit: () -> Unit,
    settingsViewModel: SettingsViewModel,
) {
    // Both flows are collected as Compose state, so every emission recomposes the screen;
    // everything below reads the collected values.
    val uiState by settingsViewModel.uiState.collectAsState()
    val exitRequested by settingsViewModel.exitRequested.collectAsState()
    // Keyed on exitRequested, so the effect reruns on each change and calls onExit once the flag
    // is true.
    LaunchedEffect(exitRequested) {
        if (exitRequested) onExit()
    }
    val context = LocalContext.current
    // The view model's image loader is reused for both the background and the logo requests below.
    val imageLoader = settingsViewModel.panelImageLoader

    // The store result callback only notifies the view model; the returned result itself is not
    // inspected.
    val playStoreLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) {
        settingsViewModel.onStoreResult()
    }

    LaunchedEffect(uiState.openStoreRequested) {
        if (uiState.openStoreRequested) {
            playStoreLauncher.launch(
                Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.packageName))
            )
            settingsViewModel.onStoreOpened()
        }
    }
    // Restart, logout, close and exit are all driven the same way: a LaunchedEffect keyed on a
    // state flag calls the matching callback when the flag is true.
    LaunchedEffect(uiState.restartRequired) {
        if (uiState.restartRequired) onRestartApp()
    }

    // Local dialog flags and drafts live in remember, so they last across recompositions but start
    // over when the screen leaves composition.
    var showAudioLanguageDialog by remember { mutableStateOf(false) }
    var showSubtitleLanguageDialog by remember { mutableStateOf(false) }
    // Drafts for the language dialogs. They are reloaded from uiState each time a language row is
    // clicked, so a cancelled choice does not carry into the next opening.
    var selectedAudioLanguage by remember { mutableStateOf(AppLanguage.Automatic) }
    var selectedSubtitleLanguage by remember { mutableStateOf(AppLanguage.Automatic) }
    var showChangeParentalPinDialog by remember { mutableStateOf(false) }
    var showDisableParentalDialog by remember { mutableStateOf(false) }
    var showVerifyParentalPinDialog by remember { mutableStateOf(false) }
    // newParentalPin holds only the new parental PIN typed in the change dialog. parentalPinInput
    // holds the current PIN typed into the verify and disable dialogs.
    var newParentalPin by remember { mutableStateOf("") }
    var parentalPinInput by remember { mutableStateOf("") }
    // Non-null while a blocked-categories dialog is open. The value is one of "live", "vod" or
    // "series" and picks the lists and title below.
    var blockedCategoryType by remember { mutableStateOf<String?>(null) }
    // Key of the single expanded section, or null when all are collapsed. Clicking the open
    // section's header sets it back to null.
    var expandedSection by remember { mutableStateOf<String?>(null) }
    var kidsCategoryType by remember { mutableStateOf<String?>(null) }
    var showChangeKidsPinDialog by remember { mutableStateOf(false) }
    var showVerifyKidsPinDialog by remember { mutableStateOf(false) }
    var showDisableExitPinDialog by remember { mutableStateOf(false) }
    // One input string shared by the kids PIN verify, kids PIN change, disable-exit and
    // disable-kids-mode dialogs. Each entry point clears it first and each dialog clears it on
    // close, so a typed value never carries into another dialog.
    var kidsPinInput by remember { mutableStateOf("") }

    // The dialog offers the opposite of the current mode, and confirm passes that same inverse to
    // setLiteMode.
    if (uiState.showLiteModeDialog) {
        LiteModeConfirmDialog(
            isActivating = !uiState.isLiteMode,
            isLoading = uiState.isLiteModeProcessing,
            onConfirm = { settingsViewModel.setLiteMode(!uiState.isLiteMode) },
            onDismiss = { settingsViewModel.dismissLiteModeDialog() },
        )
    }

    // Copied into a local val because a delegated var cannot be smart-cast. blockedType is then
    // non-null inside the branch and inside the callbacks.
    val blockedType = blockedCategoryType
    if (blockedType != null) {
        // An unknown type key falls back to empty collections and a generic title, so the dialog
        // opens with no rows.
        val categories = when (blockedType) {
            "live" -> uiState.liveCategories
            "vod" -> uiState.vodCategories
            "series" -> uiState.seriesCategories
            else -> emptyList()
        }
        val selected = when (blockedType) {
            "live" -> uiState.blockedLiveCategories
            "vod" -> uiState.blockedVodCategories
            "series" -> uiState.blockedSeriesCategories
            else -> emptySet()
        }
        val title = when (blockedType) {
            "live" -> "Categorias bloqueadas (TV)"
            "vod" -> "Categorias bloqueadas (Filmes)"
            "series" -> "Categorias bloqueadas (Séries)"
            else -> "Categorias bloqueadas"
        }
        // Confirm saves the selection for this type and closes; dismiss only closes, dropping the
        // draft kept inside the dialog.
        ParentalCategoriesDialog(
            title = title,
            categories = categories,
            selectedCategories = selected,
            onConfirm = { selection ->
                settingsViewModel.setBlockedCategories(blockedType, selection)
                blockedCategoryType = null
            },
            onDismiss = { blockedCategoryType = null },
        )
    }

    // Compared with true, so only an explicit true triggers logout navigation.
    LaunchedEffect(uiState.loggedOut) {
        if (uiState.loggedOut == true) onLogout()
    }
    LaunchedEffect(uiState.closeRequested) {
        if (uiState.closeRequested == true) onBack()
    }
    // The toast shows once each time showToast is raised. onToastShown lets the view model lower
    // the flag, so a later message can raise it again.
    LaunchedEffect(uiState.showToast) {
        if (uiState.showToast) {
            Toast.makeText(context, uiState.toastMessage, Toast.LENGTH_SHORT).show()
            settingsViewModel.onToastShown()
        }
    }

    // Dialog visibility and switching progress both come from the view model; this screen only
    // forwards select, add and dismiss.
    if (uiState.showSwitchAccountDialog) {
        SwitchAccountDialog(
            accounts = uiState.accounts,
            selectedAccount = uiState.currentAccount,
            isSwitching = uiState.isSwitchingAccount,
            onDismiss = { settingsViewModel.dismissSwitchAccountDialog() },
            onSelectAccount = { settingsViewModel.switchAccount(it) },
            onAddAccount = { settingsViewModel.addAccount(it) },
        )
    }

    // Selections only update the local draft. The view model is told only on confirm, and both
    // confirm and dismiss close the dialog.
    if (showAudioLanguageDialog) {
        PreferredLanguageDialog(
            title = "Idioma padrão do áudio",
            currentLanguage = selectedAudioLanguage,
            onSelect = { selectedAudioLanguage = it },
            onConfirm = {
                settingsViewModel.setPreferredAudioLanguage(selectedAudioLanguage)
                showAudioLanguageDialog = false
            },
            onDismiss = { showAudioLanguageDialog = false },
        )
    }

    if (showSubtitleLanguageDialog) {
        PreferredLanguageDialog(
            title = "Idioma padrão da legenda",
            currentLanguage = selectedSubtitleLanguage,
            onSelect = { selectedSubtitleLanguage = it },
            onConfirm = {
                settingsViewModel.setPreferredSubtitleLanguage(selectedSubtitleLanguage)
                showSubtitleLanguageDialog = false
            },
            onDismiss = { showSubtitleLanguageDialog = false },
        )
    }

    // Same smart-cast copy as for blocked categories; here the lists are the allowed kids content
    // for each type.
    val kidsType = kidsCategoryType
    if (kidsType != null) {
        val items = when (kidsType) {
            "live" -> uiState.kidsLiveChannels
            "vod" -> uiState.kidsVodCategories
            "series" -> uiState.kidsSeriesCategories
            else -> emptyList()
        }
        // The current allowed set is passed as the preselected entries.
        val allowed = when (kidsType) {
            "live" -> uiState.allowedLiveChannels
            "vod" -> uiState.allowedVodCategories
            "series" -> uiState.allowedSeriesCategories
            else -> emptySet()
        }
        val title = when (kidsType) {
            "live" -> "Canais permitidos (TV ao Vivo)"
            "vod" -> "Filmes permitidos"
            "series" -> "Séries permitidas"
            else -> "Categorias permitidas"
        }
        // Confirm stores the allowed set for the type; dismiss closes without saving.
        ParentalCategoriesDialog(
            title = title,
            categories = items,
            selectedCategories = allowed,
            onConfirm = { selection ->
                settingsViewModel.setAllowedCategories(kidsType, selection)
                kidsCategoryType = null
            },
            onDismiss = { kidsCategoryType = null },
        )
    }

    // First step of changing the kids PIN. On a matching current PIN, it clears the shared input
    // and swaps this dialog for the change dialog.
    if (showVerifyKidsPinDialog) {
        VerifyPinDialog(
            title = "Alterar PIN do Modo Kids",
            message = "Digite o PIN atual para continuar",
            correctPin = uiState.kidsPin,
            pin = kidsPinInput,
            onPinChange = { kidsPinInput = it },
            onVerify = {
                if (kidsPinInput == uiState.kidsPin) {
                    // Cleared before the change dialog opens, because that dialog edits the same
                    // string as the new PIN.
                    kidsPinInput = ""
                    showVerifyKidsPinDialog = false
                    showChangeKidsPinDialog = true
                }
            },
            onCancel = {
                showVerifyKidsPinDialog = false
                kidsPinInput = ""
            },
        )
    }

    // Turning off the exit-PIN requirement goes through this check. The setting changes only on a
    // match, while the dialog closes and the input clears either way.
    if (showDisableExitPinDialog) {
        VerifyPinDialog(
            title = "Desativar PIN de saída",
            message = "Digite o PIN do Modo Kids para desativar a exigência de PIN ao sair",
            correctPin = uiState.kidsPin,
            pin = kidsPinInput,
            onPinChange = { kidsPinInput = it },
            onVerify = {
                if (kidsPinInput == uiState.kidsPin) {
                    settingsViewModel.setKidsExitPinRequired(false)
                }
                showDisableExitPinDialog = false
                kidsPinInput = ""
            },
            onCancel = {
                showDisableExitPinDialog = false
                kidsPinInput = ""
            },
        )
    }

    // Second step of the kids PIN change, reached only from the verify dialog above. Confirm
    // stores the typed four digits as the new kids PIN.
    if (showChangeKidsPinDialog) {
        ChangeParentalPinDialog(
            currentPin = uiState.kidsPin,
            newPin = kidsPinInput,
            onNewPinChange = { kidsPinInput = it },
            onConfirm = {
                settingsViewModel.setKidsPin(kidsPinInput)
                showChangeKidsPinDialog = false
                kidsPinInput = ""
            },
            onCancel = {
                showChangeKidsPinDialog = false
                kidsPinInput = ""
            },
        )
    }

    // Driven by a view-model flag rather than a local one. The typed PIN is handed to
    // disableKidsMode, and the message switches to the incorrect-PIN text while kidsPinError is
    // set.
    if (uiState.showDisableKidsModeDialog) {
        val message = if (uiState.kidsPinError) {
            "PIN incorreto. Tente novamente."
        } else {
            "Digite o PIN do Modo Kids para desativar"
        }
        VerifyPinDialog(
            title = "Desativar Modo Kids",
            message = message,
            correctPin = uiState.kidsPin,
            pin = kidsPinInput,
            onPinChange = { kidsPinInput = it },
            onVerify = {
                settingsViewModel.disableKidsMode(kidsPinInput)
                kidsPinInput = ""
            },
            onCancel = {
                settingsViewModel.dismissDisableKidsModeDialog()
                kidsPinInput = ""
            },
        )
    }

    // Second step of the parental PIN change, opened after the verify dialog below succeeds. Its
    // draft is newParentalPin, kept apart from the verify input.
    if (showChangeParentalPinDialog) {
        ChangeParentalPinDialog(
            currentPin = uiState.parentalPin,
            newPin = newParentalPin,
            onNewPinChange = { newParentalPin = it },
            onConfirm = {
                settingsViewModel.setParentalPin(newParentalPin)
                showChangeParentalPinDialog = false
                newParentalPin = ""
            },
            onCancel = {
                showChangeParentalPinDialog = false
                newParentalPin = ""
            },
        )
    }

    // Opened when the parental switch is turned off. Parental control is disabled only when the
    // typed PIN equals the stored one, and the dialog closes either way.
    if (showDisableParentalDialog) {
        VerifyPinDialog(
            title = "Desativar controle parental",
            message = "Digite o PIN para desativar",
            correctPin = uiState.parentalPin,
            pin = parentalPinInput,
            onPinChange = { parentalPinInput = it },
            onVerify = {
                if (parentalPinInput == uiState.parentalPin) {
                    settingsViewModel.setParentalEnabled(false)
                }
                showDisableParentalDialog = false
                parentalPinInput = ""
            },
            onCancel = {
                showDisableParentalDialog = false
                parentalPinInput = ""
            },
        )
    }

    // First step of the parental PIN change. A matching current PIN closes this dialog, clears
    // both PIN drafts and opens the change dialog.
    if (showVerifyParentalPinDialog) {
        VerifyPinDialog(
            title = "Alterar PIN",
            message = "Digite o PIN atual para continuar",
            correctPin = uiState.parentalPin,
            pin = parentalPinInput,
            onPinChange = { parentalPinInput = it },
            onVerify = {
                if (parentalPinInput == uiState.parentalPin) {
                    parentalPinInput = ""
                    showVerifyParentalPinDialog = false
                    newParentalPin = ""
                    showChangeParentalPinDialog = true
                }
            },
            onCancel = {
                showVerifyParentalPinDialog = false
                parentalPinInput = ""
            },
        )
    }

    // Connection and speed-test dialogs take positional arguments, so the values and lambdas must
    // stay in the parameter order of those composables.
    if (uiState.showConnectionDialog) {
        ConnectionOptionsDialog(
            uiState.connectionOptions,
            { settingsViewModel.selectConnectionOption(it) },
            { settingsViewModel.dismissConnectionDialog() },
        )
    }

    // Running state, progress, result and error are passed straight from uiState.
    if (uiState.showSpeedTestDialog) {
        SpeedTestDialog(
            uiState.speedTestRunning,
            uiState.speedTestProgress,
            uiState.speedTestResult,
            uiState.speedTestError,
            { settingsViewModel.onSpeedTestResult(it) },
            { settingsViewModel.startSpeedTest() },
            { settingsViewModel.dismissSpeedTestDialog() },
        )
    }

    // Layer order inside the Box: background image first, then a dimming overlay, then the content
    // column on top.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(BackgroundColor),
    ) {
        val backgroundUrl = uiState.backgroundUrl
        // An empty URL is treated like a missing one and falls back to the bundled drawable.
        if (!backgroundUrl.isNullOrEmpty()) {
            AsyncImage(
                model = ImageRequest.Builder(context).data(uiState.backgroundUrl).build(),
                contentDescription = "Background",
                imageLoader = imageLoader,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The overlay uses the background color at 30 percent alpha to dim the remote image
            // behind the text.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(BackgroundColor.copy(alpha = 0.3f)),
            )
        } else {
            Image(
                painter = painterResource(R.drawable.bg),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
        ) {
            // Focus state of the back button only changes its icon tint to the accent color.
            var backFocused by remember { mutableStateOf(false) }
            TopAppBar(
                title = { Text(text = "Configurações", color = Color.White) },
                navigationIcon = {
                    IconButton(
                        onClick = onBack,
                        modifier = Modifier.onFocusChanged { backFocused = it.isFocused },
                    ) {
                        Icon(
                            imageVector = Icons.Default.ArrowBack,
                            contentDescription = null,
                            tint = if (backFocused) AccentColor else Color.White,
                        )
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = TopBarColor),
            )

            // The whole list scrolls as one Column. It is not lazy, so every visible section is
            // composed at once.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
            ) {
                Spacer(modifier = Modifier.height(16.dp))

                // The sports and recommendation cards keep their spacer inside their if, so hiding
                // them leaves no gap.
                if (uiState.showSportsSchedule) {
                    SettingsLinkCard(
                        title = "Agenda de esportes",
                        icon = Icons.Default.SportsSoccer,
                        enabled = true,
                        onClick = onOpenSportsSchedule,
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                }

                if (uiState.kidsModeAvailable) {
                    // Toggling the kids header also calls loadKidsContent every time, on collapse
                    // as well as expand.
                    ExpandableSection(
                        title = "Modo Kids",
                        icon = Icons.Default.ChildCare,
                        isExpanded = expandedSection == "kids",
                        onToggle = {
                            expandedSection = if (expandedSection == "kids") null else "kids"
                            settingsViewModel.loadKidsContent()
                        },
                    ) {
                        SettingsSwitchItem(
                            icon = Icons.Default.ChildCare,
                            title = "Modo Kids",
                            subtitle = null,
                            checked = uiState.isKidsMode,
                            enabled = true,
                            onCheckedChange = { settingsViewModel.setKidsModeActive(it) },
                        )
                        // Starts the two-step PIN change with an empty shared input.
                        SettingsClickableItem(
                            icon = Icons.Default.Key,
                            title = "Alterar PIN do Modo Kids",
                            onClick = {
                                kidsPinInput = ""
                                showVerifyKidsPinDialog = true
                            },
                        )
                        // Turning the requirement on takes effect at once. Turning it off opens
                        // the PIN check instead, so the switch stays on until that check succeeds.
                        SettingsSwitchItem(
                            icon = Icons.Default.ExitToApp,
                            title = "Exigir PIN ao sair",
                            subtitle = null,
                            checked = uiState.kidsExitPinRequired,
                            enabled = true,
                            onCheckedChange = { checked ->
                                if (checked) {
                                    settingsViewModel.setKidsExitPinRequired(true)
                                } else {
                                    kidsPinInput = ""
                                    showDisableExitPinDialog = true
                                }
                            },
                        )
                        // Each allowed-content row only sets the type key, which opens the shared
                        // dialog above with that type's lists.
                        SettingsClickableItem(
                            icon = Icons.Default.LiveTv,
                            title = "Canais permitidos (TV ao Vivo)",
                            onClick = { kidsCategoryType = "live" },
                        )
                        SettingsClickableItem(
                            icon = Icons.Default.Movie,
                            title = "Filmes permitidos",
                            onClick = { kidsCategoryType = "vod" },
                        )
                        SettingsClickableItem(
                            icon = Icons.Default.Tv,
                            title = "Séries permitidas",
                            onClick = { kidsCategoryType = "series" },
                        )
                    }
                }
                // This spacer sits outside the kids if, so it remains even when the kids section
                // is hidden.
                Spacer(modifier = Modifier.height(12.dp))

                if (uiState.showContentRecommendation) {
                    // With an empty URL the card is disabled and shows the configure hint. With a
                    // URL the hint is dropped and a click passes the URL to onOpenLink.
                    SettingsLinkCard(
                        title = "Indicação de conteúdo",
                        icon = Icons.Default.Recommend,
                        subtitle = if (uiState.contentRecommendationUrl.isEmpty()) "Configure no painel" else null,
                        enabled = uiState.contentRecommendationUrl.isNotEmpty(),
                        onClick = { onOpenLink(uiState.contentRecommendationUrl) },
                    )
                    Spacer(modifier = Modifier.height(12.dp))
                }

                ExpandableSection(
                    title = "Atualizar conteúdo",
                    icon = Icons.Default.Refresh,
                    isExpanded = expandedSection == "catalogo",
                    onToggle = {
                        expandedSection = if (expandedSection == "catalogo") null else "catalogo"
                    },
                ) {
                    SettingsClickableItem(
                        icon = Icons.Default.Refresh,
                        title = "Atualizar conteúdo",
                        onClick = onRefreshContent,
                    )
                    // The new switch value is ignored: any toggle opens the confirmation dialog.
                    // The switch follows isLiteMode only after the view model changes it.
                    SettingsSwitchItem(
                        icon = Icons.Default.Speed,
                        title = "Modo LITE",
                        subtitle = null,
                        checked = uiState.isLiteMode,
                        enabled = true,
                        onCheckedChange = { settingsViewModel.openLiteModeDialog() },
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))

                ExpandableSection(
                    title = "Conta",
                    icon = Icons.Default.AccountCircle,
                    isExpanded = expandedSection == "conta",
                    onToggle = {
                        expandedSection = if (expandedSection == "conta") null else "conta"
                    },
                ) {
                    // Shows the current account name as a read-only value.
                    SettingsInfoItem(
                        icon = Icons.Default.AccountCircle,
                        title = "Conta",
                        value = uiState.currentAccount,
                    )
                    // Only asks the view model; the dialog appears when
                    // uiState.showSwitchAccountDialog becomes true.
                    SettingsClickableItem(
                        icon = Icons.Default.SwapHoriz,
                        title = "Trocar conta",
                        onClick = { settingsViewModel.openSwitchAccountDialog() },
                    )
                    SettingsClickableItem(
                        icon = Icons.Default.Logout,
                        title = "Sair",
                        iconColor = ErrorColor,
                        onClick = { settingsViewModel.logout() },
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))

                ExpandableSection(
                    title = "Controle parental",
                    icon = Icons.Default.Lock,
                    isExpanded = expandedSection == "parental",
                    onToggle = {
                        expandedSection = if (expandedSection == "parental") null else "parental"
                    },
                ) {
                    // Enabling is immediate, while disabling goes through the PIN dialog, so the
                    // switch stays on until the correct PIN is confirmed.
                    SettingsSwitchItem(
                        icon = Icons.Default.Lock,
                        title = "Controle parental",
                        subtitle = null,
                        checked = uiState.parentalEnabled,
                        enabled = true,
                        onCheckedChange = { checked ->
                            if (checked) {
                                settingsViewModel.setParentalEnabled(true)
                            } else {
                                parentalPinInput = ""
                                showDisableParentalDialog = true
                            }
                        },
                    )
                    // The PIN and category rows are composed only while parental control is on.
                    if (uiState.parentalEnabled) {
                        SettingsClickableItem(
                            icon = Icons.Default.Key,
                            title = "Alterar PIN",
                            onClick = {
                                parentalPinInput = ""
                                showVerifyParentalPinDialog = true
                            },
                        )
                        SettingsClickableItem(
                            icon = Icons.Default.LiveTv,
                            title = "Categorias bloqueadas (TV)",
                            onClick = { blockedCategoryType = "live" },
                        )
                        SettingsClickableItem(
                            icon = Icons.Default.Movie,
                            title = "Categorias bloqueadas (Filmes)",
                            onClick = { blockedCategoryType = "vod" },
                        )
                        SettingsClickableItem(
                            icon = Icons.Default.Tv,
                            title = "Categorias bloqueadas (Séries)",
                            onClick = { blockedCategoryType = "series" },
                        )
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))

                ExpandableSection(
                    title = "Player",
                    icon = Icons.Default.PlayCircle,
                    isExpanded = expandedSection == "player",
                    onToggle = {
                        expandedSection = if (expandedSection == "player") null else "player"
                    },
                ) {
                    // The subtitle shows the saved language. Clicking copies it into the draft
                    // before opening, so the dialog starts at the saved value.
                    SettingsClickableItem(
                        icon = Icons.Default.Audiotrack,
                        title = "Idioma padrão do áudio",
                        subtitle = uiState.preferredAudioLanguage.displayName,
                        onClick = {
                            selectedAudioLanguage = uiState.preferredAudioLanguage
                            showAudioLanguageDialog = true
                        },
                    )
                    SettingsClickableItem(
                        icon = Icons.Default.Subtitles,
                        title = "Idioma padrão da legenda",
                        subtitle = uiState.preferredSubtitleLanguage.displayName,
                        onClick = {
                            selectedSubtitleLanguage = uiState.preferredSubtitleLanguage
                            showSubtitleLanguageDialog = true
                        },
                    )
                }
                Spacer(modifier = Modifier.height(12.dp))

                ExpandableSection(
                    title = "Conexão",
                    icon = Icons.Default.Wifi,
                    isExpanded = expandedSection == "conexao",
                    onToggle = {
                        expandedSection = if (expandedSection == "conexao") null else "conexao"
                    },
                ) {
                    // Only asks the view model; the dialog appears when
                    // uiState.showConnectionDialog becomes true.
                    SettingsClickableItem(
                        icon = Icons.Default.Wifi,
                        title = "Conexão",
                        onClick = { settingsViewModel.openConnectionDialog() },
                    )
                    SettingsClickableItem(
                        icon = Icons.Default.Speed,
                        title = "Teste de velocidade",
                        onClick = { settingsViewModel.startSpeedTest() },
                    )
                    // Copied to a local val for the null check; the indicator appears only once
                    // some speed has been recorded.
                    val lastSpeed = uiState.lastDownloadSpeed
                    if (lastSpeed != null) {
                        Column(modifier = Modifier.padding(16.dp)) {
                            SpeedIndicator(speed = lastSpeed)
                        }
                    }
                }
                Spacer(modifier = Modifier.height(12.dp))

                ExpandableSection(
                    title = "Sobre",
                    icon = Icons.Default.Info,
                    isExpanded = expandedSection == "sobre",
                    onToggle = {
                        expandedSection = if (expandedSection == "sobre") null else "sobre"
                    },
                ) {
                    SettingsInfoItem(
                        icon = Icons.Default.Info,
                        title = "Versão",
                        value = uiState.appVersion,
                    )
                }
                Spacer(modifier = Modifier.height(32.dp))

                // The logo is drawn only when a URL is present. Fit keeps its aspect ratio within
                // a height of 122.dp and a width of at most 459.dp.
                if (uiState.logoUrl != null) {
                    Box(
                        modifier = Modifier.fillMaxWidth(),
                        contentAlignment = Alignment.Center,
                    ) {
                        AsyncImage(
                            model = ImageRequest.Builder(context).data(uiState.logoUrl).build(),
                            contentDescription = "Logo",
                            imageLoader = imageLoader,
                            modifier = Modifier
                                .height(122.dp)
                                .widthIn(max = 459.dp),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
                Spacer(modifier = Modifier.height(32.dp))
            }
        }
    }
}

/**
 * Collapsible card: the header row calls onToggle, the chevron rotates to match isExpanded, and
 * the content column animates in and out. Expansion is owned by the caller, so this composable
 * only reflects the isExpanded it is given.
 */
@Composable
fun ExpandableSection(
    title: String,
    icon: ImageVector,
    isExpanded: Boolean,
    onToggle: () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Animates between 0 and 180 degrees, so the down chevron turns upside down when open.
    val rotationAngle by animateFloatAsState(
        targetValue = if (isExpanded) 180f else 0f,
        label = "rotation",
    )
    var isFocused by remember { mutableStateOf(false) }
    val bgAlpha = if (isFocused) 0.12f else 0.08f
    // Focus is observed on the header row, while the outline and the background alpha are drawn on
    // the whole card.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(
                width = if (isFocused) 2.dp else 0.dp,
                color = if (isFocused) MaterialTheme.colorScheme.primary.copy(alpha = 0.5f) else Color.Transparent,
                shape = RoundedCornerShape(16.dp),
            ),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White.copy(alpha = bgAlpha)),
    ) {
        // clickable makes the row focusable, so the onFocusChanged placed before it sees the
        // header's focus.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { isFocused = it.isFocused }
                .clickable(onClick = onToggle)
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = AccentColor,
            )
            Spacer(modifier = Modifier.width(16.dp))
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Icon(
                imageVector = Icons.Default.ExpandMore,
                contentDescription = null,
                modifier = Modifier.rotate(rotationAngle),
                tint = Color.Gray,
            )
        }
        // Content is composed only while visible, or while its exit animation is still running.
        AnimatedVisibility(visible = isExpanded) {
            Column(content = content)
        }
    }
}

/**
 * Confirmation for switching lite mode on or off. While loading, confirm is disabled and
 * relabelled, but Cancelar and an outside dismiss still call onDismiss.
 */
@Composable
fun LiteModeConfirmDialog(
    isActivating: Boolean,
    isLoading: Boolean,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    val title = if (isActivating) "Ativar Modo LITE" else "Desativar Modo LITE"
    // The activation text lists what the user is told will happen; none of it is carried out in
    // this composable.
    val message = if (isActivating)
        "Ao ativar o Modo LITE:\n\n• O layout será simplificado\n• Ignorará configurações de layout do painel\n• Todo o cache será limpo\n• O aplicativo será reiniciado\n\nDeseja continuar?"
    else
        "Ao desativar o Modo LITE, o aplicativo voltará a usar o layout configurado no painel.\n\nDeseja continuar?"
    AppAlertDialog(
        title = title,
        message = message,
        content = {},
        confirmText = if (isLoading) "Processando..." else "Confirmar",
        confirmEnabled = !isLoading,
        onConfirm = onConfirm,
        dismissText = "Cancelar",
        onDismiss = onDismiss,
        onDismissRequest = onDismiss,
    )
}

/**
 * New-PIN entry dialog. Input is cut to at most four digits, and Salvar is enabled only once
 * exactly four are present. The caller owns the text, and onConfirm reads it from the caller's
 * state.
 */
@Composable
fun ChangeParentalPinDialog(
    currentPin: String,
    newPin: String,
    onNewPinChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onCancel: () -> Unit
) {
    // Non-digits are dropped and the rest cut to four, so "12a345" becomes "1234".
    val digits = newPin.filter { it.isDigit() }.take(4)
    // Push the sanitized value back when the input had non-digits or more than four characters
    if (digits != newPin) {
        // Keyed on digits so it fires once per distinct cleaned value. The field always shows the
        // cleaned digits, so stray characters never appear even before the caller catches up.
        LaunchedEffect(digits) { onNewPinChange(digits) }
    }
    val pinComplete = digits.length == 4
    AppAlertDialog(
        title = "Alterar PIN",
        message = null,
        content = {
            OutlinedTextField(
                value = digits,
                onValueChange = onNewPinChange,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                visualTransformation = PasswordVisualTransformation(),
            )
        },
        confirmText = "Salvar",
        confirmEnabled = pinComplete,
        onConfirm = onConfirm,
        dismissText = "Cancelar",
        onDismiss = onCancel,
        onDismissRequest = onCancel,
    )
}

/**
 * Lists accounts with the current one marked, and a row click reports that account. While a switch
 * is running, the rows, Cancelar and outside dismissal are all disabled.
 */
@Composable
fun SwitchAccountDialog(
    accounts: List<String>,
    selectedAccount: String,
    isSwitching: Boolean,
    onDismiss: () -> Unit,
    onSelectAccount: (String) -> Unit,
    onAddAccount: (String) -> Unit,
) {
    // The dialog cannot be dismissed while an account switch is running
    Dialog(onDismissRequest = { if (!isSwitching) onDismiss() }) {
        Surface(shape = RoundedCornerShape(16.dp), color = BackgroundColor) {
            Column(modifier = Modifier.padding(24.dp)) {
                accounts.forEach { account ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable(enabled = !isSwitching) { onSelectAccount(account) }
                            .padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Marked by string equality with selectedAccount. onClick is null, so the
                        // row handles the click.
                        RadioButton(selected = account == selectedAccount, onClick = null)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = account, color = Color.White)
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.End,
                ) {
                    // The only button; it is disabled while switching, matching the guarded
                    // dismiss request above.
                    TextButton(onClick = onDismiss, enabled = !isSwitching) { Text("Cancelar") }
                }
            }
        }
    }
}

/**
 * PIN check dialog. Input is cut to four digits, the field shows an error once four digits are
 * typed and differ from correctPin, and Confirmar is enabled only on a match.
 */
@Composable
fun VerifyPinDialog(
    title: String,
    message: String,
    correctPin: String,
    pin: String,
    onPinChange: (String) -> Unit,
    onVerify: () -> Unit,
    onCancel: () -> Unit
) {
    // Same cleaning as in ChangeParentalPinDialog, pushing the cleaned value back to the caller
    // through onPinChange.
    val digits = pin.filter { it.isDigit() }.take(4)
    // Push the sanitized value back when the input had non-digits or more than four characters
    if (digits != pin) {
        LaunchedEffect(digits) { onPinChange(digits) }
    }
    // Example with correctPin "1234": typing "1235" shows the error and keeps confirm off, while
    // "123" shows no error and also keeps confirm off.
    val pinComplete = digits.length == 4
    // Because input is cut to four digits, a match, and so the confirm button, is reachable only
    // when correctPin is itself four digits.
    val pinMatches = digits == correctPin
    AppAlertDialog(
        title = title,
        message = message,
        content = {
            OutlinedTextField(
                value = digits,
                onValueChange = onPinChange,
                singleLine = true,
                isError = pinComplete && !pinMatches,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                visualTransformation = PasswordVisualTransformation(),
            )
        },
        confirmText = "Confirmar",
        confirmEnabled = pinComplete && pinMatches,
        onConfirm = onVerify,
        dismissText = "Cancelar",
        onDismiss = onCancel,
        onDismissRequest = onCancel,
    )
}

/**
 * One radio row per AppLanguage value, in declaration order. Both the row and the radio button
 * call onSelect, and the highlighted row follows selected.
 */
@Composable
fun AppLanguageChoiceRadioGroup(
    selected: AppLanguage,
    onSelect: (AppLanguage) -> Unit
) {
    Column {
        // values() builds a fresh array on each call, including every recomposition.
        AppLanguage.values().forEach { language ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(language) }
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Unlike the other dialogs' radio buttons, this one has its own onClick, so a tap
                // on the button or the row selects the same language.
                RadioButton(
                    selected = (selected == language),
                    onClick = { onSelect(language) },
                    colors = RadioButtonDefaults.colors(
                        selectedColor = Color.White,
                        unselectedColor = Color.White.copy(alpha = 0.75f),
                    ),
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = language.displayName, color = Color.White)
            }
        }
    }
}
