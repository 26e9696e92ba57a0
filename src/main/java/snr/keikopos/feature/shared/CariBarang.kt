package snr.keikopos.feature.shared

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactOutlinedButton
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.StockPerLokasi
import snr.keikopos.util.BackHandler

@Composable
fun CariBarang(
    showHPP: Boolean = false,
    currentLokasi: String = "",
    tipeProdukFilter: List<String>? = null, // Filter by tipe_produk
    initialSearch: String = "", // Auto-search with this term
    onClose: () -> Unit = {},
    onItemClick: (item: v_BarangModel) -> Unit
) {
    val repositorySwitcher = LocalRepositorySwitcher.current
    val barangRepo = repositorySwitcher.barangRepository
    val focusRequester = remember { FocusRequester() }

    // ================= STATE =================
    // Initialize searchInput with initialSearch if provided
    val searchInput = remember { mutableStateOf(TextFieldValue(initialSearch)) }
    // Starts empty even when initialSearch is given. The first load runs with "", and the debounce
    // then promotes initialSearch after 300 ms, which triggers a second load.
    val searchTerm = remember { mutableStateOf("") } // Search promoted by the debounce or on Enter

    val items = remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    val stockMap = remember { mutableStateOf<Map<String, List<StockPerLokasi>>>(emptyMap()) }

    val varianStockMap = remember { mutableStateOf<Map<String, List<Pair<String, Double>>>>(emptyMap()) }
    val batchStockMap = remember { mutableStateOf<Map<String, List<Triple<String, String?, Double>>>>(emptyMap()) }
    val unitStockMap = remember { mutableStateOf<Map<String, Pair<Int, Double>>>(emptyMap()) }
    val hargaCustomerMap = remember { mutableStateOf<Map<String, List<Pair<String, Double>>>>(emptyMap()) }

    val isLoading = remember { mutableStateOf(false) }
    val currentPage = remember { mutableIntStateOf(1) }
    val pageSize = 20
    val totalCount = remember { mutableIntStateOf(0) }
    val totalPages = remember { mutableIntStateOf(1) }

    // -1 means no row is selected. The arrow keys and Enter treat it as "before the first row".
    val selectedIndex = remember { mutableIntStateOf(-1) }
    val listState = rememberLazyListState()

    // ================= AUTO FOCUS =================
    LaunchedEffect(Unit) {
        // Focus is requested only with a hardware keyboard, presumably so touch devices do not get
        // the field focused on open.
        if (AppState.isHardwareKeyboardAvailable()) {
            focusRequester.requestFocus()
        }
    }

    // ================= DEBOUNCE SEARCH =================
    LaunchedEffect(searchInput.value.text) {
        // Each keystroke restarts this effect and cancels the pending delay, so only text left
        // unchanged for 300 ms becomes the search term.
        delay(300)
        val newTerm = searchInput.value.text
        // Skips the reset when Enter has already promoted the same text, so the page and selection
        // stay as they are.
        if (newTerm != searchTerm.value) {
            searchTerm.value = newTerm
            currentPage.intValue = 1
            selectedIndex.intValue = -1  // Reset selection immediately on new search
        }
    }

    // ================= PAGINATED FETCH =================
    val loadPagedData: suspend () -> Unit = remember(barangRepo, tipeProdukFilter) {
        // Reads currentPage and searchTerm when it is called, not when it is built, so only the
        // repository and the filter are remember keys.
        suspend {
            isLoading.value = true
            try {
                // Page 3 with pageSize 20 gives offset 40.
                val offset = (currentPage.intValue - 1) * pageSize
                // Clears all detail maps before any query, so if a call throws, no map keeps
                // entries from the previous page. The finally block still clears isLoading.
                stockMap.value = emptyMap()
                varianStockMap.value = emptyMap()
                batchStockMap.value = emptyMap()
                unitStockMap.value = emptyMap()
                hargaCustomerMap.value = emptyMap()

                val count = barangRepo.countBarang(searchTerm.value, tipeProdukFilter)
                totalCount.intValue = count
                // Rounds up and never goes below 1. For example, 41 rows give (41 + 19) / 20 = 3
                // pages, and 0 rows give 0, shown as "Page 1 of 1".
                totalPages.intValue = maxOf(1, (count + pageSize - 1) / pageSize)

                val data = barangRepo.searchBarang(searchTerm.value, tipeProdukFilter, pageSize, offset)
                items.value = data

                // Stock and price details for the items on this page
                stockMap.value = barangRepo.getStockPerLokasi(data)
                varianStockMap.value = barangRepo.getVarianStock(data)
                batchStockMap.value = barangRepo.getBatchStock(data)
                unitStockMap.value = barangRepo.getUnitStock(data)
                hargaCustomerMap.value = barangRepo.getHargaCustomer(data)

                // A shorter new page can leave the selection past its end, so it is reset to no
                // selection.
                if (selectedIndex.intValue >= data.size) {
                    selectedIndex.intValue = -1
                }
            } finally {
                isLoading.value = false
            }
        }
    }

    // A change of page, term, repository or filter cancels a running load and starts a new one.
    LaunchedEffect(currentPage.intValue, searchTerm.value, loadPagedData) {
        loadPagedData()
    }

    // Auto-scroll ke item yang aktif
    LaunchedEffect(selectedIndex.intValue) {
        // Scrolls only for a real selection, never for -1 or an empty list.
        if (selectedIndex.intValue >= 0 && items.value.isNotEmpty()) {
            listState.animateScrollToItem(selectedIndex.intValue)
        }
    }

    // ================= UI =================
    Column(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // Accumulates horizontal movement in pixels and is reset on each drag start. A
                // leftward swipe of more than 100 px closes the screen.
                var totalDrag = 0f
                detectHorizontalDragGestures(
                    onDragStart = { totalDrag = 0f },
                    onDragEnd = {
                        if (totalDrag < -100f) {
                            onClose()
                        }
                    },
                    onHorizontalDrag = { _, dragAmount ->
                        totalDrag += dragAmount
                    }
                )
            }
            .padding(CommonUiDimens.spacingSm),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // ================= HEADER =================
        LocalHeaderSection(
            "Cari Barang",
            "Pencarian Barang dan Stok",
            onClose
        )

        // ================= SEARCH BOX =================
        OutlinedTextField(
            value = searchInput.value,
            onValueChange = {
                searchInput.value = it
                if (it.text.isEmpty()) {
                    // Clearing the text applies at once instead of waiting for the debounce.
                    searchTerm.value = ""
                    currentPage.intValue = 1
                    selectedIndex.intValue = -1
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onFocusChanged { focusState ->
                    if (focusState.isFocused) {
                        // select all text when focused
                        searchInput.value = searchInput.value.copy(
                            selection = androidx.compose.ui.text.TextRange(0, searchInput.value.text.length)
                        )
                    }
                }
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type == androidx.compose.ui.input.key.KeyEventType.KeyDown) {
                         // Returning true consumes the key so the text field does not also act on
                         // it. Returning false lets the key through.
                         when (keyEvent.key) {
                            androidx.compose.ui.input.key.Key.DirectionDown -> {
                                if (items.value.isNotEmpty()) {
                                    // Increment immediately
                                    selectedIndex.intValue = (selectedIndex.intValue + 1).coerceAtMost(items.value.size - 1)
                                    true
                                } else false
                            }
                            androidx.compose.ui.input.key.Key.DirectionUp -> {
                                if (items.value.isNotEmpty()) {
                                    // Decrement immediately
                                    selectedIndex.intValue = (selectedIndex.intValue - 1).coerceAtLeast(0)
                                    true
                                } else false
                            }
                            androidx.compose.ui.input.key.Key.Enter,
                            androidx.compose.ui.input.key.Key.NumPadEnter -> {
                                // Enter order: open the selected row, else select the first row
                                // when the input is already the search term, else promote the
                                // input as the search.
                                if (selectedIndex.intValue in items.value.indices) {
                                    onItemClick(items.value[selectedIndex.intValue])
                                    true
                                } else if (items.value.isNotEmpty() && searchInput.value.text == searchTerm.value) {
                                     // If already searched, jump to first item
                                     selectedIndex.intValue = 0
                                     true
                                } else {
                                    // Fallback/fire search if not searched yet
                                    searchTerm.value = searchInput.value.text
                                    currentPage.intValue = 1
                                    // Enter is consumed even when it only starts a search.
                                    true
                                }
                            }
                            androidx.compose.ui.input.key.Key.Escape,
                            androidx.compose.ui.input.key.Key.Back -> {
                                // Escape and Back close the screen without choosing an item.
                                onClose()
                                true
                            }
                            else -> false
                        }
                    } else false
                },
            label = { Text("Cari barang") },
            placeholder = { Text("Nama atau kode barang") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
                if (searchInput.value.text.isNotEmpty()) {
                    IconButton(
                        onClick = {
                            searchInput.value = TextFieldValue("")
                            searchTerm.value = ""
                            currentPage.intValue = 1
                            selectedIndex.intValue = -1
                        }
                    ) {
                        Icon(Icons.Default.Clear, contentDescription = null)
                    }
                }
            },
            maxLines = 1,
            keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
                imeAction = androidx.compose.ui.text.input.ImeAction.Search
            ),
            keyboardActions = androidx.compose.foundation.text.KeyboardActions(
                onSearch = {
                    if (searchInput.value.text != searchTerm.value) {
                        // First Enter: Promote search and drop the old selection
                        searchTerm.value = searchInput.value.text
                        // The IME Search action checks the other way round: promote changed text
                        // first, then select the first row, then open the selection.
                        currentPage.intValue = 1
                        selectedIndex.intValue = -1
                    } else if (items.value.isNotEmpty() && selectedIndex.intValue == -1) {
                         // Also handled in onPreviewKeyEvent but good for mobile onSearch
                        selectedIndex.intValue = 0
                    } else if (selectedIndex.intValue in items.value.indices) {
                        onItemClick(items.value[selectedIndex.intValue])
                    }
                }
            ),
            shape = RoundedCornerShape(CommonUiDimens.cornerSm),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f)
            )
        )

        Spacer(Modifier.height(CommonUiDimens.spacingMd))

        // ================= LIST =================
        Box {
            // While loading, the list is replaced by the spinner. listState is held outside, so it
            // survives this.
            if (isLoading.value) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else {
                // weight gives the list the remaining height, so the pagination row stays at the
                // bottom.
                Column(modifier = Modifier.fillMaxSize()) { // Wrapper for List + Pagination
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(bottom = 8.dp)
                    ) {
                        val list = items.value
                        val row = CariBarangItem(
                            list, onItemClick,
                            selectedIndex, showHPP, stockMap, currentLokasi,
                            varianStockMap,
                            batchStockMap,
                            unitStockMap,
                            hargaCustomerMap
                        )
                        items(
                            list.size,
                            key = CariBarangItemKey({ _, item -> (item as v_BarangModel).id }, list),
                            contentType = CariBarangItemContentType(list)
                        ) { index -> row(this, index) }
                    }

                    // Pagination
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = CommonUiDimens.spacingXs),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        CommonCompactOutlinedButton(
                            text = "Prev",
                            onClick = { if (currentPage.intValue > 1) currentPage.intValue -= 1 },
                            modifier = Modifier.width(100.dp),
                            enabled = currentPage.intValue > 1
                        )
                        Text(
                            text = "Page ${currentPage.intValue} of ${totalPages.intValue}",
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.labelMedium
                        )
                        CommonCompactOutlinedButton(
                            text = "Next",
                            onClick = { if (currentPage.intValue < totalPages.intValue) currentPage.intValue += 1 },
                            modifier = Modifier.width(100.dp),
                            enabled = currentPage.intValue < totalPages.intValue
                        )
                    }
                }
            }
        }
    }
}

/** CariBarang in a dialog: the stock screens open it from their search icon. */
@Composable
fun CariBarangDialog(currentLokasi: String, onDismiss: () -> Unit, onItemClick: (item: v_BarangModel) -> Unit) {
    // Escape with the search field unfocused (after Next or Prev) reaches the window: close only the dialog.
    BackHandler(onBack = onDismiss)
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.85f).fillMaxHeight(0.85f), shape = RoundedCornerShape(CommonUiDimens.cornerMd)) {
            CariBarang(currentLokasi = currentLokasi, onClose = onDismiss, onItemClick = onItemClick)
        }
    }
}
