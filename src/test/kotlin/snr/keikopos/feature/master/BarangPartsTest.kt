/*
 * Drives the variant sheet, the unit sheet and the new-jenis modal on their own against a fresh
 * database. Each test checks both what the screen shows and the rows that were written.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.remember
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import snr.keikopos.db.barangUnitDao
import snr.keikopos.db.barangVarianDao
import snr.keikopos.feature.barang.BarangAddJenisModal
import snr.keikopos.freshDatabase
import snr.keikopos.models.JenisModel
import snr.keikopos.setScreen

class BarangPartsTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun varianIsAddedAndDeletedThroughTheSheet() {
        val db = freshDatabase()
        rule.setScreen { BarangVarianSheet(true, {}, "B001", remember { SnackbarHostState() }) }
        rule.onNodeWithText("+ Tambah Varian").performClick()
        rule.onNodeWithText("Simpan Varian").performClick()
        // Waits for the click to settle first, so the empty check sees any row the save would have
        // written.
        rule.waitForIdle()
        assertTrue(db.barangVarianDao().selectByBarang("B001").isEmpty())
        rule.onNodeWithText("Atribut 1").performTextInput("Warna")
        rule.onNodeWithText("Nilai 1").performTextInput("Merah")
        rule.onNodeWithText("Harga Varian").performTextInput("15000")
        rule.onNodeWithText("Simpan Varian").performClick()
        // The save finishes after the click, so the test polls until one row holds the typed price
        // parsed as 15000.0.
        rule.waitUntil { db.barangVarianDao().selectByBarang("B001").singleOrNull()?.harga == 15000.0 }
        // The saved variant is listed as atribut: nilai.
        rule.onNodeWithText("Warna: Merah").assertExists()
        rule.onNodeWithContentDescription("Hapus").performClick()
        rule.waitUntil { db.barangVarianDao().selectByBarang("B001").isEmpty() }
    }

    @Test
    fun unitIsAddedAndDeletedThroughTheSheet() {
        val db = freshDatabase()
        rule.setScreen { BarangUnitSheet(true, {}, "B001", remember { SnackbarHostState() }) }
        rule.onNodeWithText("+ Tambah Unit").performClick()
        rule.onNodeWithText("Barcode Unit").performTextInput("ROL-01")
        rule.onNodeWithText("HPP").performTextInput("50000")
        rule.onNodeWithText("Simpan Unit").performClick()
        // Qty was never typed, so a new unit is saved with qty 1.
        rule.waitUntil { db.barangUnitDao().selectByBarang("B001").singleOrNull()?.let { it.barcode == "ROL-01" && it.qty == 1 && it.hpp == 50000.0 } == true }
        rule.onNodeWithText("ROL-01").assertExists()
        rule.onNodeWithContentDescription("Hapus").performClick()
        rule.waitUntil { db.barangUnitDao().selectByBarang("B001").isEmpty() }
    }

    @Test
    fun jenisModalRefusesEmptyAndDuplicateKode() {
        val db = freshDatabase()
        val added = mutableListOf<JenisModel>()
        rule.setScreen { BarangAddJenisModal(true, {}, { added += it }) }
        rule.onNodeWithText("Simpan").performClick()
        // An empty kode is refused on the form before anything is saved.
        rule.onNodeWithText("Kode jenis wajib diisi").assertExists()
        rule.onNodeWithText("Kode Jenis").performTextInput("atk")
        rule.onNodeWithText("Nama Jenis").performTextInput("Alat Tulis")
        rule.onNodeWithText("Simpan").performClick()
        rule.waitUntil { added.size == 1 }
        // The kode is stored upper-cased, so the typed atk is saved as ATK.
        assertTrue(db.getAllJenis().any { it.kode == "ATK" && it.nama == "Alat Tulis" })
        // The fields still hold ATK after the save, so a second Simpan resubmits the same kode. It
        // is refused and the callback is not called again.
        rule.onNodeWithText("Simpan").performClick()
        rule.onNodeWithText("Kode jenis ATK sudah ada").assertExists()
        assertEquals(1, added.size)
    }
}
