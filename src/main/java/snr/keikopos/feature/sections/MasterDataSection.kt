/*
 * Shows the master-data menu: a grid of cards filtered by the current user's permissions, plus the
 * screen behind each card. MasterDataSection keeps the selected card title in currentSubScreen and
 * hands MasterMenuGrid a callback that receives the tapped card's title. On wide screens, or when
 * no route matches, the callback stores that title so the matching screen opens inside the
 * section. On narrow screens it pushes a full-screen route onto the Voyager navigator instead. The
 * title strings act as routing keys, so titles in the grid and branches in both `when` blocks must
 * match exactly.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import keikopos.composeapp.generated.resources.Res
import keikopos.composeapp.generated.resources.ic_branch
import keikopos.composeapp.generated.resources.ic_credit_card
import keikopos.composeapp.generated.resources.ic_customer
import keikopos.composeapp.generated.resources.ic_folder
import keikopos.composeapp.generated.resources.ic_guard
import keikopos.composeapp.generated.resources.ic_jenis
import keikopos.composeapp.generated.resources.ic_money
import keikopos.composeapp.generated.resources.ic_product
import keikopos.composeapp.generated.resources.ic_shop
import keikopos.composeapp.generated.resources.ic_supplier
import keikopos.composeapp.generated.resources.ic_user
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.akuntansi.coa.CoAFullScreenBinding
import snr.keikopos.feature.akuntansi.coa.CoAScreen
import snr.keikopos.feature.akuntansi.connected_account.ConnectedAccountFullScreenBinding
import snr.keikopos.feature.akuntansi.connected_account.ConnectedAccountScreen
import snr.keikopos.feature.master.BarangFullScreenBinding
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.master.BiayaFullScreenBinding
import snr.keikopos.feature.master.BiayaScreen
import snr.keikopos.feature.master.CustomerFullScreenBinding
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.feature.master.EDCFullScreenBinding
import snr.keikopos.feature.master.EDCScreen
import snr.keikopos.feature.master.HakAksesFullScreenBinding
import snr.keikopos.feature.master.HakAksesScreen
import snr.keikopos.feature.master.JenisFullScreenBinding
import snr.keikopos.feature.master.JenisScreen
import snr.keikopos.feature.master.LokasiFullScreenBinding
import snr.keikopos.feature.master.LokasiScreen
import snr.keikopos.feature.master.PerusahaanFullScreenBinding
import snr.keikopos.feature.master.PerusahaanScreen
import snr.keikopos.feature.master.SupplierFullScreenBinding
import snr.keikopos.feature.master.SupplierScreen
import snr.keikopos.feature.master.UserFullScreenBinding
import snr.keikopos.feature.master.UserScreen
import snr.keikopos.feature.produksi.BOMFullScreenBinding
import snr.keikopos.feature.produksi.BOMScreen
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.produksi.RekananFullScreenBinding
import snr.keikopos.feature.produksi.RekananScreen
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.MenuCard
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.night700
import snr.keikopos.theme.night800
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet
import snr.keikopos.util.BackHandler

// --- COMPONENT: SUBMENU GRID (LOGIC PERIZINAN) ---
@Composable
private fun MasterMenuGrid(
    sessionManager: SessionManager,
    onNavigate: (String) -> Unit
) {
    // A null hakAkses makes every hasPermission check below yield false, so the filtered list is
    // empty and the grid shows no cards.
    val hakAkses = sessionManager.getCurrentHakAkses()
    // Only the company's tipeUsaha is used here, to choose the wording for production-related
    // cards.
    val perusahaan = sessionManager.getCurrentPerusahaan()
    val tipeUsaha = perusahaan?.tipeUsaha
    // labels.bom becomes a card title and, in MasterDataSection, a routing key. Both places must
    // get the same value from ProductionLabels.get for the same tipeUsaha, or the card opens
    // nothing.
    val labels = ProductionLabels.get(tipeUsaha)
    
    // Check Permissions using centralized logic
    // Build menu items and filter by permission using hasAccess field
    val menuItems = remember(hakAkses) {
        // Only hakAkses is the remember key, so the list, including the labels text, is rebuilt
        // only when hakAkses changes. Permission keys do not always equal titles: "User" checks
        // "Users", "Hak Akses" checks "Akses", "Connected Account" checks "ConnectedAccount", and
        // the labels.bom card checks "BOM". List order is the grid order, and filtering keeps that
        // order.
        listOf(
            MasterMenuItem(
                title = "Barang",
                description = "Kelola data produk/barang.",
                icon = Res.drawable.ic_product,
                badges = listOf("Inv", "Stok"),
                color = primary,
                hasAccess = hakAkses?.hasPermission("Barang") == true
            ),
            MasterMenuItem(
                title = "Jenis",
                description = "Kategori kelompok barang.",
                icon = Res.drawable.ic_jenis,
                badges = listOf("Kat"),
                color = successSoft,
                hasAccess = hakAkses?.hasPermission("Jenis") == true
            ),
            MasterMenuItem(
                title = labels.bom,
                description = "Kelola ${labels.bom}.",
                icon = Res.drawable.ic_folder,
                badges = listOf("Prod"),
                color = night800,
                hasAccess = hakAkses?.hasPermission("BOM") == true
            ),
            MasterMenuItem(
                title = "Customer",
                description = "Manajemen data pelanggan.",
                icon = Res.drawable.ic_customer,
                badges = listOf("Mbr"),
                color = neonAqua,
                hasAccess = hakAkses?.hasPermission("Customer") == true
            ),
            MasterMenuItem(
                title = "Supplier",
                description = "Manajemen data pemasok.",
                icon = Res.drawable.ic_supplier,
                badges = listOf("Log"),
                color = violet,
                hasAccess = hakAkses?.hasPermission("Supplier") == true
            ),
            MasterMenuItem(
                title = "Rekanan",
                description = "Kelola ${labels.rekanan}.",
                icon = Res.drawable.ic_supplier,
                badges = listOf("Rek", "Partner"),
                color = neonAqua,
                hasAccess = hakAkses?.hasPermission("Rekanan") == true
            ),     
            MasterMenuItem(
                title = "Perusahaan",
                description = "Profil identitas.",
                icon = Res.drawable.ic_shop,
                badges = listOf("Id"),
                color = night800,
                hasAccess = hakAkses?.hasPermission("Perusahaan") == true
            ), 
            MasterMenuItem(
                title = "Lokasi",
                description = "Cabang outlet.",
                icon = Res.drawable.ic_branch,
                badges = listOf("Out"),
                color = errorSoft,
                hasAccess = hakAkses?.hasPermission("Lokasi") == true
            ),                  
            MasterMenuItem(
                title = "User",
                description = "Pengaturan akun pengguna.",
                icon = Res.drawable.ic_user,
                badges = listOf("Acc"),
                color = errorSoft,
                hasAccess = hakAkses?.hasPermission("Users") == true
            ),
            MasterMenuItem(
                title = "Hak Akses",
                description = "Atur peran pengguna.",
                icon = Res.drawable.ic_guard,
                badges = listOf("Sec"),
                color = night700,
                hasAccess = hakAkses?.hasPermission("Akses") == true
            ),
            MasterMenuItem(
                title = "EDC",
                description = "Kelola mesin EDC.",
                icon = Res.drawable.ic_credit_card,
                badges = listOf("Pay", "Non-Tunai"),
                color = primary,
                hasAccess = hakAkses?.hasPermission("EDC") == true
            ),
            MasterMenuItem(
                title = "Biaya",
                description = "Pengaturan biaya tambahan.",
                icon = Res.drawable.ic_money,
                badges = listOf("Ops"),
                color = successSoft,
                hasAccess = hakAkses?.hasPermission("Biaya") == true
            ),
            MasterMenuItem(
                title = "CoA",
                description = "Daftar Akun",
                icon = Res.drawable.ic_money,
                badges = listOf("Acc", "Akun"),
                color = neonAqua,
                hasAccess = hakAkses?.hasPermission("CoA") == true

            ),
            MasterMenuItem(
                title = "Connected Account",
                description = "Akun Default Transaksi",
                icon = Res.drawable.ic_money,
                badges = listOf("Acc", "Link"),
                color = violet,
                hasAccess = hakAkses?.hasPermission("ConnectedAccount") == true
            )            
        ).filter { it.hasAccess } // Filter by permission
    }

    // Responsive columns: wider minimum card width on wide screens
    val isWideScreen = CommonUiDimens.isWideScreen()
    // GridCells.Adaptive fits as many columns as the width allows, each at least this wide.
    // Ignoring spacing, a 700dp-wide grid gives 700/160 = 4 columns at 160dp, or 700/240 = 2
    // columns at 240dp. Spacing between cards can lower the count.
    val minCardWidth = if (isWideScreen) 240.dp else 160.dp

    // The grid fills the space it is given and scrolls vertically when the cards do not fit.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minCardWidth),
        contentPadding = PaddingValues(vertical = CommonUiDimens.spacingXXs),
        modifier = Modifier.fillMaxSize(),
        reverseLayout = false,
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        // Items are keyed by position, and each click passes the card's displayed title, not its
        // permission key, to onNavigate.
        items(menuItems) { item ->
            MenuCard(
                title = item.title,
                description = item.description,
                icon = item.icon,
                badges = item.badges,
                color = item.color,
                onClick = { onNavigate(item.title) },
                variant = 1
            )
        }
    }
}

// --- MAIN SECTION ---
@Composable
fun MasterDataSection(
    sessionManager: SessionManager
) {
    // Null means the menu grid is showing; any other value is the title of the screen shown
    // inline. The state is held with remember, so it lasts only while this composable stays in the
    // composition.
    var currentSubScreen by remember { mutableStateOf<String?>(null) }
    // Back is intercepted only while an inline screen is open, and it returns to the grid. When
    // the grid is showing, back is left to whatever handles it outside this section.
    BackHandler(enabled = currentSubScreen != null) { currentSubScreen = null }
    val perusahaan = sessionManager.getCurrentPerusahaan()
    val tipeUsaha = perusahaan?.tipeUsaha
    // These labels are recomputed on every recomposition, while MasterMenuGrid caches its titles
    // by hakAkses. The labels.bom branches below compare against this fresh value.
    val labels = ProductionLabels.get(tipeUsaha)

    // On narrow screens, navigate to FullScreen routes; on wide screens, use currentSubScreen inline.
    val fullScreenNavigator = LocalNavigator.currentOrThrow

    // A non-null target means a screen is opening. The new content slides up from below (offset =
    // +height) while the grid leaves upward. Returning to null reverses both directions, so moving
    // deeper and moving back animate oppositely.
    AnimatedContent(
        targetState = currentSubScreen,
        transitionSpec = {
            if (targetState != null) {
                (slideInVertically { height -> height } + fadeIn()) togetherWith
                    (slideOutVertically { height -> -height } + fadeOut())
            } else {
                (slideInVertically { height -> -height } + fadeIn()) togetherWith
                    (slideOutVertically { height -> height } + fadeOut())
            }
        },
        label = "MasterDataNav"
    ) { screenName ->
        when (screenName) {
            // Only the grid state can change currentSubScreen to a non-null value; each inline
            // screen clears it through onBack.
            null -> {
                // Main Grid
                MasterMenuGrid(
                    sessionManager = sessionManager,
                    onNavigate = { selected ->
                        // Wide screens always stay inline; narrow screens push full-screen routes
                        if (CommonUiDimens.isWideScreen()) {
                            // Screen width is checked when the card is tapped, not when the grid
                            // was composed. A layout that changed width since then still routes by
                            // the current width.
                            currentSubScreen = selected
                        } else {
                            // push adds the route on top of the navigator taken from
                            // LocalNavigator, which throws during composition when no navigator is
                            // provided. The pushed screens are separate from currentSubScreen, so
                            // leaving them goes through the navigator, not through onBack here.
                            // The else branch is reached only by a title with no literal or
                            // labels.bom branch above, and it falls back to the inline display.
                            when (selected) {
                                "Barang" -> fullScreenNavigator.push(BarangFullScreenBinding())
                                "Jenis" -> fullScreenNavigator.push(JenisFullScreenBinding())
                                "Customer" -> fullScreenNavigator.push(CustomerFullScreenBinding())
                                "Supplier" -> fullScreenNavigator.push(SupplierFullScreenBinding())
                                "User" -> fullScreenNavigator.push(UserFullScreenBinding())
                                "Hak Akses" -> fullScreenNavigator.push(HakAksesFullScreenBinding())
                                "EDC" -> fullScreenNavigator.push(EDCFullScreenBinding())
                                "Biaya" -> fullScreenNavigator.push(BiayaFullScreenBinding())
                                "Perusahaan" -> fullScreenNavigator.push(PerusahaanFullScreenBinding())
                                "Lokasi" -> fullScreenNavigator.push(LokasiFullScreenBinding())
                                "CoA" -> fullScreenNavigator.push(CoAFullScreenBinding())
                                "Connected Account" -> fullScreenNavigator.push(ConnectedAccountFullScreenBinding())
                                // labels.bom is compared as an ordinary value. Kotlin tries `when`
                                // branches in order, so it matches only if no literal above equals
                                // the same string. For example, if labels.bom were "Barang", the
                                // Barang route would win.
                                labels.bom -> fullScreenNavigator.push(BOMFullScreenBinding())
                                "Rekanan" -> fullScreenNavigator.push(RekananFullScreenBinding())
                                else -> currentSubScreen = selected
                            }
                        }
                    }
                )
            }
            "Barang" -> BarangScreen(onBack = { currentSubScreen = null })
            "Jenis" -> JenisScreen(onBack = { currentSubScreen = null })
            "Customer" -> CustomerScreen(onBack = { currentSubScreen = null })
            "Supplier" -> SupplierScreen(onBack = { currentSubScreen = null })
            "User" -> UserScreen(onBack = { currentSubScreen = null })
            "Hak Akses" -> HakAksesScreen(onBack = { currentSubScreen = null })
            "EDC" -> EDCScreen(onBack = { currentSubScreen = null })
            "Biaya" -> BiayaScreen(onBack = { currentSubScreen = null })
            "Lokasi" -> LokasiScreen(onBack = { currentSubScreen = null })
            "CoA" -> CoAScreen(onBack = { currentSubScreen = null })
            "Connected Account" -> ConnectedAccountScreen(onBack = { currentSubScreen = null })
            // Like the narrow-screen dispatch, this value branch sits after the literals. A
            // currentSubScreen value that matches no branch here renders nothing and shows no
            // grid, leaving only system back to clear it.
            labels.bom -> BOMScreen(onBack = { currentSubScreen = null })
            "Rekanan" -> RekananScreen(onBack = { currentSubScreen = null })
            "Perusahaan" -> {
                // Unlike the other branches, this one is written as a block, but it behaves the
                // same way: onBack clears the selection and returns to the grid.
                PerusahaanScreen(
                    onBack = { currentSubScreen = null }
                )
            }
        }
    }
}
