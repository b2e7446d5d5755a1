/*
 * Renders the company profile form. While the state reports loading it shows only a centered
 * spinner; otherwise it shows a scrolling column with the avatar, the position, name, type and
 * address rows, the introduction media and text, the daily recycle volume and the purchase and
 * supply category rows. All state comes from the caller: the view model and the State holder
 * supply the displayed values, and caller-owned MutableState flags and row-top floats are handed
 * to click and positioning helpers. Each of the four upper rows pairs a BringIntoViewRequester
 * with an onGloballyPositioned callback that records its top, and passes both to its click handler
 * together with the FormImeScrollHost. The host also gets the viewport from the column and the
 * form bottom from a zero-height marker near the end.
 */
package com.telrelia.app.ui.company

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.telrelia.app.media.resolveCompanyCoverModel
import com.telrelia.app.ui.components.FormImeScrollHost
import com.telrelia.app.ui.components.FormImeScrollState
import com.telrelia.app.ui.mine.ProfileFormRow
import com.telrelia.app.ui.mine.ProfileSectionTitle
import com.telrelia.app.ui.mine.ProfileThemeGreen
import com.telrelia.app.ui.publish.PublishMediaUploadGrid

/** 企业资料表单的内容区：加载中显示进度条，否则显示可滚动的表单。 */
@Composable
internal fun CompanyFormContent(
    host: FormImeScrollHost,
    scrollState: ScrollState,
    uiStateHolder: State<CompanyFormUiState>,
    positionRequester: BringIntoViewRequester,
    nameRequester: BringIntoViewRequester,
    typeRequester: BringIntoViewRequester,
    addressRequester: BringIntoViewRequester,
    context: Context,
    onPickLocation: () -> Unit,
    onClearLocation: () -> Unit,
    viewModel: CompanyFormViewModel,
    imeScroll: FormImeScrollState,
    coverSheetVisible: MutableState<Boolean>,
    positionRowTop: MutableState<Float>,
    pickerSheetVisible: MutableState<Boolean>,
    nameRowTop: MutableState<Float>,
    nameFocusRequester: FocusRequester,
    typeRowTop: MutableState<Float>,
    addressRowTop: MutableState<Float>,
    locationPending: MutableState<Boolean>,
    previewImageIndex: MutableState<Int>,
    imagePreviewVisible: MutableState<Boolean>,
    previewVideoIndex: MutableState<Int>,
    mediaSheetVisible: MutableState<Boolean>,
    mediaSheetForVideo: MutableState<Boolean>,
    categoryPickerVisible: MutableState<Boolean>,
    padding: PaddingValues,
) {
        // Delegated read of the holder, so this composable recomposes when the state changes. The
        // row helpers are given the holder itself rather than this snapshot.
        val uiState by uiStateHolder
        // While loading, only the spinner is composed.
        if (uiState.loading) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) {
                CircularProgressIndicator(color = ProfileThemeGreen)
            }
            // The early return means no row is composed while loading. So no row reports its top
            // and no requester is attached until loading ends.
            return
        }

        // Modifier order matters here. onGloballyPositioned sits after the outer padding and
        // before verticalScroll, so the host gets the fixed, padded viewport rather than the full
        // scrolling content. The 12.dp horizontal padding comes after verticalScroll, so it
        // belongs to the content and scrolls with it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .padding(padding)
                .onGloballyPositioned { onFormViewportPositioned(host, it) }
                .verticalScroll(scrollState)
                .padding(horizontal = 12.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // 头像
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 12.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // The Box wraps the 75.dp avatar. Children using align therefore land on the
                // avatar itself: the remove badge on its top-right corner and the upload spinner
                // in its middle.
                Box(contentAlignment = Alignment.TopStart) {
                    // The model is built from the context and the raw coverUrl. The light
                    // background fills the clipped circle behind the image. Tapping the avatar
                    // hands the cover sheet flag to onCoverClick.
                    AsyncImage(
                        model = resolveCompanyCoverModel(context, uiState.coverUrl),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier
                            .size(75.dp)
                            .clip(CircleShape)
                            .background(Color(0xFFEEF2F7))
                            .clickable { onCoverClick(coverSheetVisible) },
                    )
                    // A blank or whitespace-only coverUrl hides the remove badge, so an empty
                    // avatar offers only the tap action.
                    if (uiState.coverUrl.isNotBlank()) {
                        // Small red circle; tapping it passes the view model to onCoverRemove.
                        Box(
                            modifier = Modifier
                                .align(Alignment.TopEnd)
                                .size(20.dp)
                                .clip(CircleShape)
                                .background(Color(0xFFFF6068))
                                .clickable { onCoverRemove(viewModel) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("×", color = Color.White, fontSize = 14.sp)
                        }
                    }
                    // Shown over the avatar center only while uploadingCover is true.
                    if (uiState.uploadingCover) {
                        CircularProgressIndicator(
                            modifier = Modifier
                                .align(Alignment.Center)
                                .size(24.dp),
                            color = ProfileThemeGreen,
                        )
                    }
                }
                Text(
                    text = "点击设置企业头像",
                    modifier = Modifier.padding(top = 6.dp),
                    color = Color(0xFF9AA3B2),
                )
            }

            // 所属职位
            ProfileFormRow(
                label = "职位",
                enabled = true,
                modifier = Modifier
                    .bringIntoViewRequester(positionRequester)
                    .onGloballyPositioned { onPositionRowPositioned(positionRowTop, it) },
                onClick = {
                    onPositionRowClick(positionRequester, positionRowTop, host, uiStateHolder, pickerSheetVisible)
                },
            ) {
                // The value text reads from the holder, not from the uiState snapshot above.
                PositionRowValue(uiStateHolder)
            }

            // 企业名称
            ProfileFormRow(
                label = "企业名称",
                required = true,
                modifier = Modifier
                    .bringIntoViewRequester(nameRequester)
                    .onGloballyPositioned { onNameRowPositioned(nameRowTop, it) },
            ) {
                // The name field gets the focus requester together with the same requester,
                // row-top state and host that this row's modifier uses. This row has no onClick,
                // so input goes through the field itself.
                CompanyNameField(
                    viewModel,
                    nameFocusRequester,
                    nameRequester,
                    host,
                    uiStateHolder,
                    nameRowTop,
                )
            }

            // 企业类型
            ProfileFormRow(
                label = "企业类型",
                required = true,
                enabled = true,
                modifier = Modifier
                    .bringIntoViewRequester(typeRequester)
                    .onGloballyPositioned { onTypeRowPositioned(typeRowTop, it) },
                onClick = {
                    onTypeRowClick(typeRequester, typeRowTop, host, uiStateHolder, pickerSheetVisible)
                },
            ) {
                // Tapping the row passes the type requester, its recorded top, the host, the
                // holder and the shared pickerSheetVisible flag to onTypeRowClick. The position
                // row passes the same flag.
                TypeRowValue(uiStateHolder)
            }

            // 详细地址
            ProfileFormRow(
                label = "详细地址",
                required = true,
                enabled = true,
                modifier = Modifier
                    .bringIntoViewRequester(addressRequester)
                    .onGloballyPositioned { onAddressRowPositioned(addressRowTop, it) },
                onClick = {
                    onAddressRowClick(
                        addressRequester,
                        addressRowTop,
                        host,
                        context,
                        onPickLocation,
                        onClearLocation,
                        uiStateHolder,
                        locationPending,
                    )
                },
            ) {
                // The address click handler also receives the context, both location callbacks and
                // the locationPending flag, so picking and clearing a location both start from
                // this row.
                AddressRowValue(uiStateHolder)
            }

            // The heading covers both the media grid and the description box below it.
            ProfileSectionTitle(text = "企业介绍")
            // Both locals are only passed into the grid call.
            val publishAccent = ProfileThemeGreen
            val publishMediaRowModifier = Modifier.fillMaxWidth()
            // The arguments are positional, so their order must match PublishMediaUploadGrid's
            // parameter list. Image reordering goes straight to viewModel::moveImage. Video
            // reordering goes through onVideoMove with just the two indexes. 5 and 1 are passed
            // alongside the labels, and the image label advertises at most five pictures.
            PublishMediaUploadGrid(
                uiState.images,
                uiState.videos,
                uiState.uploadingImages,
                uiState.uploadingVideo,
                { index -> removeImageAt(viewModel, index) },
                viewModel::moveImage,
                { index -> onImageClick(previewImageIndex, imagePreviewVisible, index) },
                { index -> removeVideoAt(viewModel, index) },
                { from, to -> onVideoMove(from, to) },
                { index -> onVideoClick(previewVideoIndex, index) },
                { onAddImageClick(uiStateHolder, mediaSheetVisible, mediaSheetForVideo) },
                { onAddVideoClick(mediaSheetVisible, mediaSheetForVideo) },
                publishMediaRowModifier,
                5,
                1,
                "+最多5张图片",
                "+视频",
                publishAccent,
            )
            Spacer(modifier = Modifier.height(12.dp))

            // A fixed 120.dp bordered box; the text field fills it.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(120.dp)
                    .border(1.dp, Color(0xFFECEFF3), RoundedCornerShape(4.dp))
                    .padding(8.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                // The field is controlled: it always shows uiState.desc. A keystroke only appears
                // once updateDesc changes the state and the screen recomposes.
                BasicTextField(
                    value = uiState.desc,
                    onValueChange = viewModel::updateDesc,
                    modifier = Modifier.fillMaxSize(),
                    textStyle = TextStyle(color = Color(0xFF2C3443), fontSize = 13.sp),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Default),
                    cursorBrush = SolidColor(ProfileThemeGreen),
                    decorationBox = { inner ->
                        DescriptionDecorationBox(uiStateHolder, inner)
                    },
                )
            }

            // Counts UTF-16 chars of desc against 500. For example, 120 chars gives 380. A
            // 530-char text gives -30, which coerceAtLeast shows as 0.
            val remain = 500 - uiState.desc.length
            Text(
                text = "还可输入 ${remain.coerceAtLeast(0)} 字",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                color = Color(0xFF9AA1AD),
                fontSize = 11.sp,
                textAlign = TextAlign.End,
            )

            // Separates the introduction block from the rows below.
            HorizontalDivider(
                modifier = Modifier.padding(top = 8.dp),
                color = Color(0xFFF0F2F6),
            )

            // 日回收量
            ProfileFormRow(
                label = "日回收量",
            ) {
                // This row has no onClick. The value composable gets the view model and the
                // holder, so the daily recycle input is edited inside it.
                DailyRecycleValue(viewModel, uiStateHolder)
            }

            // 求购类目
            ProfileFormRow(
                label = "求购类目",
                enabled = true,
                onClick = { onPurchaseCategoryClick(viewModel, categoryPickerVisible) },
            ) {
                // Tapping the row passes the view model and the shared categoryPickerVisible flag
                // to onPurchaseCategoryClick. The supply row uses the same flag.
                PurchaseCategoryRowContent()
            }
            // Shows the selected purchase ids as tags, with labels from uiState.categoryNames,
            // which both tag rows share. The callback is removePurchaseCategory, so tapping a tag
            // removes that id.
            CategoryTagRow(
                ids = uiState.purchaseIds,
                names = uiState.categoryNames,
                onToggle = viewModel::removePurchaseCategory,
            )

            // 供应类目
            ProfileFormRow(
                label = "供应类目",
                enabled = true,
                onClick = { onSupplyCategoryClick(viewModel, categoryPickerVisible) },
            ) {
                // Mirrors the purchase row, but routes through onSupplyCategoryClick.
                SupplyCategoryRowContent()
            }
            // Same tag layout as above, but bound to supplyIds and removeSupplyCategory, so the
            // two selections stay separate.
            CategoryTagRow(
                ids = uiState.supplyIds,
                names = uiState.categoryNames,
                onToggle = viewModel::removeSupplyCategory,
            )

            // 零高度占位：把表单底部的位置报告给 host。
            Spacer(modifier = Modifier.height(0.dp).onGloballyPositioned { onFormBottomPositioned(host, it) })
            // Adds bottom room sized by imeScroll.bottomSpacer, so the last rows can scroll above
            // the keyboard. It comes after the zero-height marker, so the form bottom reported to
            // the host does not include this space.
            Spacer(Modifier.height(imeScroll.bottomSpacer))
        }
}
