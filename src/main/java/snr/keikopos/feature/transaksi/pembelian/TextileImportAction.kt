/*
 * Extension functions on PembelianViewModel run a textile import into the purchase cart. The
 * picker flag opens first, then the picked file is parsed on a coroutine into textileImportData
 * for a preview. Applying that preview turns it into one cart line plus unit records for each
 * barcode. The steps pass data only through copies of state, so each call works on what the
 * previous one left there; template export stands apart and reports through the same toast fields.
 */
package snr.keikopos.feature.transaksi.pembelian

import java.text.SimpleDateFormat
import java.util.Date

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

import kotlin.time.Clock

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.transaksi.pembelian.textile.generateTextileTemplate
import snr.keikopos.feature.transaksi.pembelian.textile.parseTextileImportFile
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.toModel

fun PembelianViewModel.startTextileImport() {
    state = state.copy(showTextileImportPicker = true)
}

fun PembelianViewModel.closeTextileImportPicker() {
    state = state.copy(showTextileImportPicker = false)
}

fun PembelianViewModel.onTextileFilePicked(filePath: String) {
    // The picker is hidden and the parsing flag raised before the coroutine starts, and both the
    // success and failure branches clear the flag again.
    state = state.copy(showTextileImportPicker = false, isParsingTextileFile = true)
    scope.launch {
        try {
            val data = parseTextileImportFile(filePath)
            state = state.copy(
                isParsingTextileFile = false,
                showTextileImportPreview = true,
                textileImportData = data
            )
        } catch (e: Exception) {
            println("[TextileImport] Error parsing file: ${e.message}")
            e.printStackTrace()
            state = state.copy(
                isParsingTextileFile = false,
                toastMessage = "Gagal parsing file textile: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
    }
}

fun PembelianViewModel.closeTextileImportPreview() {
    state = state.copy(showTextileImportPreview = false, textileImportData = null)
}

fun PembelianViewModel.applyTextileImport() {
    // Without parsed preview data or a header transaction number this returns at once and leaves
    // state untouched.
    val data = state.textileImportData ?: return
    val noTrx = state.beliHead.noTrx ?: return

    // Auto-set supplier from matching name
    if (data.supplier.isNotBlank()) {
        // Matching is case-insensitive either way round, and the first named supplier found wins.
        val matchedSupplier = state.listSupplier.find {
            !it.nama.isNullOrBlank() && (it.nama.lowercase().contains(data.supplier.lowercase()) ||
            data.supplier.lowercase().contains(it.nama.lowercase()))
        }
        // With no match, the header keeps whatever supplier it already had.
        if (matchedSupplier != null) {
            state = state.copy(
                beliHead = state.beliHead.copy(
                    kdSupp = matchedSupplier.kode,
                    nmSupp = matchedSupplier.nama
                )
            )
        }
    }

    // Auto-set No SJ
    if (data.noDo.isNotBlank()) {
        state = state.copy(noSj = data.noDo)
    }

    // Every unit counts toward the quantity, even units with a blank barcode that get no unit
    // record below; units of 10 and 12.5 give 22.5.
    val totalQty = data.units.sumOf { it.qty.toDouble() }
    var hppPerUnit = data.harga
    // Try to get HPP from barang master
    try {
        // runBlocking holds the calling thread during the lookup, and any failure is swallowed,
        // leaving the file's price in place.
        val barangModel = runBlocking {
            DatabaseHelper.getDatabase().barangDao().selectByKode(data.kodeBarang)
        }
        // The master HPP replaces the file price only when that price is zero or below.
        if (hppPerUnit <= 0.0 && barangModel != null) {
            hppPerUnit = barangModel.hpp ?: 0.0
        }
    } catch (_: Exception) {
    }

    // assemble new cart item
    val trxPrefix = sessionManager.id ?: ""
    // Numbering is taken from the cart size before the add, so with 3 items the line gets noUrut
    // 4; a subtotal at 5000 × 22.5 with discount 1000 comes to 111500.
    val newItem = BeliDetailModel(
        id = "$trxPrefix$noTrx-${state.cartItems.size + 1}",
        noTrx = noTrx,
        noUrut = state.cartItems.size + 1,
        kodeBarang = data.kodeBarang,
        namaBarang = data.namaBarang.ifBlank { data.kodeBarang },
        hpp = hppPerUnit,
        qty = totalQty,
        satuan = "",
        subTotal = hppPerUnit * totalQty - data.diskon,
        subDiscount = data.diskon,
        qty2 = "",
        konversi = 1.0,
        lokasi = state.selectedLokasi
    )

    val newCart = state.cartItems.toMutableList()
    // A line with the same kodeBarang absorbs the import: only its quantity grows, and it keeps
    // its own hpp and discount, so the new price and diskon are dropped. For example, 10 at 5000
    // plus 22.5 gives 32.5 × 5000 = 162500.
    val existingIdx = newCart.indexOfFirst { it.kodeBarang == newItem.kodeBarang }
    if (existingIdx >= 0) {
        val existing = newCart[existingIdx]
        val newQty = (existing.qty ?: 0.0) + (newItem.qty ?: 0.0)
        newCart[existingIdx] = existing.copy(
            qty = newQty,
            subTotal = (existing.hpp ?: 0.0) * newQty - (existing.subDiscount ?: 0.0)
        )
    } else {
        newCart.add(newItem)
    }

    // Update cart, selected item and close the preview
    state = state.copy(
        cartItems = newCart,
        selectedDetailItem = runBlocking {
            // A missing barang leaves selectedDetailItem null.
            DatabaseHelper.getDatabase().barangDao().selectByKode(data.kodeBarang)
        }?.toModel(),
        showTextileImportPreview = false,
        textileImportData = null
    )

    // Generate BarangUnitEntities
    val ts = Clock.System.now().toEpochMilliseconds()
    // One timestamp is shared by every unit, so ids differ only by barcode and index.
    val createdAt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date())

    // Filtering comes before mapIndexed, so idx counts only barcoded units; a unit without its own
    // price takes the file price, not the master HPP.
    val newUnitEntities = data.units.filter { it.barcode.isNotBlank() }.mapIndexed { idx, unit ->
        BarangUnitEntity(
            id = "BU-${data.kodeBarang}-${unit.barcode}-${ts}-${idx}",
            kodeBarang = data.kodeBarang,
            barcode = unit.barcode,
            namaUnit = unit.namaUnit.ifBlank { data.namaBarang },
            qty = unit.qty,
            hpp = unit.harga ?: data.harga,
            lokasi = state.selectedLokasi,
            status = "TERSEDIA",
            kodeProduksi = data.kodeProduksi.ifBlank { null },
            tanggalMasuk = createdAt,
            createdAt = ts
        )
    }

    // Store units in cartUnits under the cart line that took the import
    val cartIndex = if (existingIdx >= 0) existingIdx else newCart.lastIndex

    // Also add to textileUnits display list
    val newTextileUnits = state.textileUnits + newUnitEntities

    // cartUnits is keyed by cart position, either the merged line or the newly appended last one,
    // and new units are appended after any already stored there.
    state = state.copy(
        cartUnits = state.cartUnits + (cartIndex to state.cartUnits[cartIndex].orEmpty() + newUnitEntities),
        textileUnits = newTextileUnits
    )
    // The count shown is every parsed unit, including those skipped for a blank barcode.
    state = state.copy(
        toastMessage = "Textile import berhasil! ${data.units.size} unit ditambahkan ke cart.",
        toastLevel = ToastLevel.Info
    )
}

fun PembelianViewModel.exportTextileTemplate() {
    scope.launch {
        try {
            val path = generateTextileTemplate()
            state = state.copy(
                toastMessage = "Template disimpan ke: $path",
                toastLevel = ToastLevel.Info
            )
        } catch (_: UnsupportedOperationException) {
            state = state.copy(
                toastMessage = "Export template hanya tersedia di Desktop",
                toastLevel = ToastLevel.Warning
            )
        } catch (e: Exception) {
            println("[TextileExport] Error: ${e.message}")
            state = state.copy(
                toastMessage = "Gagal export template: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
        }
    }
}
