/*
 * Shows the user's saved shipping addresses with loading, error and empty states, swipe-to-reveal
 * deletion behind a confirmation dialog, and an optional mode where tapping a card picks it.
 * AddressListScreen owns all list state and reloads from AddressRepository each time the lifecycle
 * reaches RESUMED. It shares one revealedId across rows so that at most one delete strip is open
 * at a time. SwipeRevealDeleteRow keeps its own drag animation in step with that flag, and a
 * confirmed delete removes the item locally without reloading. OrderAddressBookRow renders an
 * order's address snapshot string after splitting it with parseOrderAddress.
 */
package com.telrelia.app.ui.address

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telrelia.app.data.api.UserAddressData
import com.telrelia.app.data.repository.AddressRepository
import com.telrelia.app.ui.components.AppConfirmDialog
import com.telrelia.app.ui.components.AppToast
import com.telrelia.app.ui.components.ListEmptyStatusText
import com.telrelia.app.ui.components.ListErrorStatusText
import com.telrelia.app.ui.components.MineSubPageTopBar
import com.telrelia.app.ui.order.parseOrderAddress
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

private val PageBg = Color(0xFFF5F6F8)
private val ThemeGreen = Color(0xFF11B658)
private val DeleteRed = Color(0xFFE54545)
/**
 * Width of the red delete strip, and also the furthest a card may slide left; the drag thresholds
 * are fractions of it.
 */
private val SwipeDeleteWidth = 76.dp

/**
 * In selectMode a card tap calls onSelected; otherwise a tap only closes an open row. onEdit
 * receives the tapped address id, and onCreate comes from the bottom button.
 */
@Composable
fun AddressListScreen(
    selectMode: Boolean,
    onBack: () -> Unit,
    onEdit: (Long?) -> Unit,
    onCreate: () -> Unit,
    onSelected: (UserAddressData) -> Unit,
) {
    // Remembered so one repository serves the screen across recompositions.
    val repository = remember { AddressRepository() }
    val scope = rememberCoroutineScope()
    val owner = LocalLifecycleOwner.current
    // Starts true so the first frame shows the spinner rather than the empty-list text before any
    // load finishes.
    var loading by remember { mutableStateOf(true) }
    var addresses by remember { mutableStateOf<List<UserAddressData>>(emptyList()) }
    var error by remember { mutableStateOf<String?>(null) }
    var pendingDelete by remember { mutableStateOf<UserAddressData?>(null) }
    var deleting by remember { mutableStateOf(false) }
    // Id of the single row whose delete strip is open; 0L is used to mean no row is open.
    var revealedId by remember { mutableStateOf(0L) }

    // Launches in the screen scope and returns at once. The spinner appears only when nothing is
    // on screen yet, so a refresh over existing data happens silently. A failure with an empty
    // list becomes the full-page error, while a failure with data only toasts and keeps the stale
    // list.
    fun reload() {
        scope.launch {
            loading = addresses.isEmpty()
            runCatching { repository.list() }
                .onSuccess {
                    addresses = it
                    error = null
                }
                .onFailure {
                    if (addresses.isEmpty()) {
                        error = repository.friendlyError(it, "加载失败")
                    } else {
                        AppToast.show(repository.friendlyError(it, "加载失败"))
                    }
                }
            // Cleared after either outcome so the spinner never stays up.
            loading = false
        }
    }

    // repeatOnLifecycle reruns the block on every entry into RESUMED, so returning from the edit
    // or create screen refreshes the list.
    LaunchedEffect(owner) {
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            reload()
        }
    }

    // The dialog exists only while pendingDelete is set. The deleting flag disables its buttons,
    // drops repeated confirms, and ignores dismissal while the request is in flight.
    pendingDelete?.let { item ->
        AppConfirmDialog(
            title = "删除该地址？",
            message = "删除后不可恢复，确定删除吗？",
            confirmEnabled = !deleting,
            onConfirm = {
                if (deleting) return@AppConfirmDialog
                deleting = true
                scope.launch {
                    // On success the item is filtered out by id instead of reloading, its strip is
                    // closed if it was open, and the dialog closes. On failure the dialog stays
                    // open for a retry and a toast is shown.
                    runCatching { repository.delete(item.address_id) }
                        .onSuccess {
                            addresses = addresses.filterNot { current ->
                                current.address_id == item.address_id
                            }
                            if (revealedId == item.address_id) {
                                revealedId = 0L
                            }
                            pendingDelete = null
                        }
                        .onFailure {
                            AppToast.show(repository.friendlyError(it, "删除失败"))
                        }
                    // Reset after either outcome so the dialog becomes usable again.
                    deleting = false
                }
            },
            onDismiss = {
                if (deleting) return@AppConfirmDialog
                pendingDelete = null
            },
        )
    }

    // The bottom create button sits outside the state branches, so it shows during loading, error
    // and empty states too.
    Scaffold(
        topBar = {
            MineSubPageTopBar(
                title = if (selectMode) "选择地址" else "地址管理",
                onBack = onBack,
            )
        },
        bottomBar = {
            Button(
                onClick = onCreate,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .height(48.dp),
                shape = RoundedCornerShape(999.dp),
                colors = ButtonDefaults.buttonColors(containerColor = ThemeGreen),
            ) {
                Icon(
                    imageVector = Icons.Filled.Add,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                )
                Text(
                    text = "新增收货地址",
                    modifier = Modifier.padding(start = 6.dp),
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        },
        containerColor = PageBg,
    ) { pad ->
        if (loading) {
            // The branches are checked in order: spinner, then the error only when there is
            // nothing to list, then the empty text, and otherwise the list.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pad),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator()
            }
        } else if (error != null && addresses.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pad),
                contentAlignment = Alignment.Center,
            ) {
                // error is a delegated local, so Kotlin cannot smart-cast it after the null check;
                // the fallback text satisfies the type.
                ListErrorStatusText(message = error ?: "加载失败")
            }
        } else if (addresses.isEmpty()) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pad),
                contentAlignment = Alignment.Center,
            ) {
                ListEmptyStatusText(emptyText = "还没有地址，点击下方新增")
            }
        } else {
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(pad),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Keying by address_id keeps each row's remembered swipe offset attached to its
                // address when the list changes, for example after a deletion.
                items(addresses, key = { it.address_id }) { item ->
                    SwipeRevealDeleteRow(
                        revealed = revealedId == item.address_id,
                        onRevealChanged = { revealed ->
                            revealedId = if (revealed) {
                                item.address_id
                            } else {
                                0L
                            }
                        },
                        onDelete = { pendingDelete = item },
                    ) {
                        AddressCard(
                            item = item,
                            onClick = {
                                if (revealedId == item.address_id) {
                                    revealedId = 0L
                                } else if (selectMode) {
                                    onSelected(item)
                                }
                            },
                            onEdit = { onEdit(item.address_id) },
                        )
                    }
                }
            }
        }
    }
}

/**
 * A red layer with a tappable delete area at its right end sits under a white content layer offset
 * by offsetX pixels, which stays within [-deleteWidthPx, 0]. The caller owns the revealed flag,
 * and the local Animatable follows it, moving either on drag end or when the flag changes from
 * outside.
 */
@Composable
internal fun SwipeRevealDeleteRow(
    revealed: Boolean,
    onRevealChanged: (Boolean) -> Unit,
    onDelete: () -> Unit,
    content: @Composable () -> Unit,
) {
    val density = LocalDensity.current
    // Drag deltas and offsets are in pixels; for example, 76dp at density 2.75 gives 209px.
    val deleteWidthPx = with(density) { SwipeDeleteWidth.toPx() }
    val offsetX = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()

    // Animates when revealed changes from outside, such as when another row opens, a card is
    // tapped or an item is deleted. It is skipped when the offset already sits at the target, for
    // example after a drag end has settled there.
    LaunchedEffect(revealed, deleteWidthPx) {
        val target = if (revealed) -deleteWidthPx else 0f
        if (offsetX.value != target) {
            offsetX.animateTo(target, animationSpec = tween(durationMillis = 180))
        }
    }

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp)),
    ) {
        Box(
            modifier = Modifier
                .matchParentSize()
                .background(DeleteRed),
            contentAlignment = Alignment.CenterEnd,
        ) {
            Box(
                modifier = Modifier
                    .fillMaxHeight()
                    .width(SwipeDeleteWidth)
                    .clickable(onClick = onDelete),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "删除",
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
        // offset comes before clip and background so the white background moves with the content
        // and uncovers the red layer. The lambda reads offsetX during layout, so animation frames
        // do not recompose the content.
        Box(
            modifier = Modifier
                .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(Color.White)
                .pointerInput(deleteWidthPx) {
                    // pointerInput is keyed on deleteWidthPx so the gesture handler restarts with
                    // fresh bounds if the density changes.
                    detectHorizontalDragGestures(
                        onDragEnd = {
                            scope.launch {
                                // Because the first branch's range lies inside the second's, any
                                // final offset at or beyond 35% of the width opens the row. With a
                                // 200px strip, -80 opens it (-80 <= -70) and -50 closes it.
                                val openThreshold = deleteWidthPx * 0.35f
                                val closeThreshold = deleteWidthPx * 0.65f
                                val nextRevealed = if (offsetX.value <= -closeThreshold) {
                                    true
                                } else {
                                    offsetX.value <= -openThreshold
                                }
                                // The flag is reported before animating. Both this call and the
                                // row's effect target the same end value, and a new animateTo on
                                // an Animatable cancels one already running.
                                onRevealChanged(nextRevealed)
                                offsetX.animateTo(
                                    targetValue = if (nextRevealed) -deleteWidthPx else 0f,
                                    animationSpec = tween(durationMillis = 180),
                                )
                            }
                        },
                        onHorizontalDrag = { change, dragAmount ->
                            change.consume()
                            scope.launch {
                                // Each delta is clamped, then snapped without animation so the
                                // card tracks the finger. With a 200px strip, an offset of -190
                                // plus a -30 drag stops at -200, and rightward drags cannot go
                                // past 0.
                                val nextOffset = (offsetX.value + dragAmount)
                                    .coerceIn(-deleteWidthPx, 0f)
                                offsetX.snapTo(nextOffset)
                            }
                        },
                    )
                },
            contentAlignment = Alignment.TopStart,
        ) {
            content()
        }
    }
}

/**
 * The whole row is clickable and the edit icon has its own handler. A "默认" badge appears only for
 * the default address.
 */
@Composable
fun AddressCard(
    item: UserAddressData,
    onClick: () -> Unit,
    onEdit: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(
            modifier = Modifier.weight(1f),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    text = item.name,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    color = Color(0xFF1D232F),
                )
                Text(
                    text = item.phone,
                    modifier = Modifier.padding(start = 10.dp),
                    fontSize = 14.sp,
                    color = Color(0xFF666666),
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(verticalAlignment = Alignment.Top) {
                if (item.is_default) {
                    Text(
                        text = "默认",
                        modifier = Modifier
                            .padding(end = 6.dp, top = 2.dp)
                            .clip(RoundedCornerShape(3.dp))
                            .background(ThemeGreen)
                            .padding(horizontal = 5.dp, vertical = 1.dp),
                        color = Color.White,
                        fontSize = 10.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                // Falls back to detail when full_address is blank. fill = false lets the text take
                // only the width it needs beside the badge and wrap within the remaining space.
                Text(
                    text = if (item.full_address.isBlank()) item.detail else item.full_address,
                    modifier = Modifier.weight(1f, fill = false),
                    fontSize = 13.sp,
                    color = Color(0xFF666666),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        IconButton(onClick = onEdit) {
            Icon(
                imageVector = Icons.Filled.Edit,
                contentDescription = "编辑地址",
                tint = Color(0xFF666666),
                modifier = Modifier.size(18.dp),
            )
        }
    }
}

/**
 * A blank snapshot shows a grey placeholder. The header text, when non-blank, is emitted above the
 * bordered row into whatever layout the caller provides.
 */
@Composable
fun OrderAddressBookRow(
    snapshot: String,
    onClick: () -> Unit,
    header: String = "",
) {
    if (header.isNotBlank()) {
        Text(text = header, fontSize = 14.sp, color = Color(0xFF666666))
        Spacer(modifier = Modifier.height(8.dp))
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, Color(0xFFEEEEEE), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (snapshot.isBlank()) {
            Text(
                text = "请选择地址",
                modifier = Modifier.weight(1f),
                fontSize = 15.sp,
                color = Color(0xFFBBBBBB),
            )
        } else {
            // The parsed result supplies the name, phone and line fields used below.
            val parts = parseOrderAddress(snapshot)
            Column(modifier = Modifier.weight(1f)) {
                // The name and phone row is emitted only when at least one of them is present, and
                // each text is skipped when blank.
                if (parts.name.isNotBlank() || parts.phone.isNotBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (parts.name.isNotBlank()) {
                            Text(
                                text = parts.name,
                                modifier = Modifier.weight(1f, fill = false),
                                fontSize = 16.sp,
                                color = Color(0xFF1D232F),
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        if (parts.phone.isNotBlank()) {
                            Text(
                                text = parts.phone,
                                modifier = Modifier.padding(start = 10.dp),
                                fontSize = 14.sp,
                                color = Color(0xFF666666),
                            )
                        }
                    }
                }
                // When parsing yields no line and no name or phone, the raw snapshot is shown as
                // the address line so the text is never lost. When a name or phone exists but the
                // line is blank, no address line is drawn.
                val line = parts.line.ifBlank {
                    if (parts.name.isBlank() && parts.phone.isBlank()) snapshot else ""
                }
                if (line.isNotBlank()) {
                    // The gap is added only when the name and phone row sits above.
                    if (parts.name.isNotBlank() || parts.phone.isNotBlank()) {
                        Spacer(modifier = Modifier.height(8.dp))
                    }
                    Text(
                        text = line,
                        fontSize = 13.sp,
                        color = Color(0xFF666666),
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
        }
        // A trailing chevron that marks the row as tappable, drawn in every state.
        Text(
            text = ">",
            modifier = Modifier.padding(start = 8.dp),
            fontSize = 16.sp,
            color = Color(0xFFBBBBBB),
        )
    }
}
