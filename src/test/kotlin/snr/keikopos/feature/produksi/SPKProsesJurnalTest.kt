/*
 * Tests production work orders (SPK) built from a bill of materials, and the journal posting of
 * stock-opname differences, each on a fresh database seeded with raw SQL. The SPK test runs from
 * the refusal of an empty form, through choosing a BOM, editing materials and picking a supplier,
 * to the saved spk and spk_bahan rows, and then searches the list. The journal test first runs
 * without the SELISIH_STOK connected account, then adds it and posts twice to show the second run
 * adds nothing.
 */
package snr.keikopos.feature.produksi

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalScreen
import snr.keikopos.freshDatabase
import snr.keikopos.setScreen

class SPKProsesJurnalTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Matches by substring, so it waits for any message that contains the text, such as a save
     * notice that includes tersimpan.
     */
    private fun waitText(text: String) = rule.waitUntil(5_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun spkFromBomEditedSavedAndFound_andNoProductRefused() {
        val db = freshDatabase()
        listOf("P1" to "Kemeja", "P2" to "Celana", "M1" to "Kain", "M2" to "Kancing", "M3" to "Benang").forEach { (k, n) ->
            db.execute("INSERT INTO barang (id, kode, nama) VALUES (?, ?, ?)", k, k, n)
        }
        // BOM1 makes P1 from 2 M1 and 5 M2, and BOM2 makes P2 from 1 M1. The screen multiplies
        // these per-unit quantities by Jumlah.
        db.execute("INSERT INTO bom (id, kode, nama, kode_barang) VALUES ('B1', 'BOM1', 'Kemeja', 'P1'), ('B2', 'BOM2', 'Celana', 'P2')")
        db.execute("INSERT INTO bom_detail (id, bom_id, kode_barang, qty) VALUES ('D1', 'B1', 'M1', 2), ('D2', 'B1', 'M2', 5), ('D3', 'B2', 'M1', 1)")
        db.execute("INSERT INTO rekanan (id, kode, nama) VALUES ('R1', 'R1', 'Penjahit Ali')")
        rule.setScreen { SPKScreen(onBack = {}) }

        // Clicking before any product is chosen must show the prompt and leave the spk table
        // empty.
        rule.onNodeWithText("Buat SPK").performScrollTo().performClick()
        waitText("Pilih produk terlebih dahulu")
        assertEquals(0, db.query("SELECT COUNT(*) FROM spk") { it.getInt(1) }.single())

        rule.onNodeWithText("Cari produk (BOM)").performTextInput("Kem")
        rule.onNodeWithText("P1 - Kemeja").performClick()
        rule.onNodeWithText("Jumlah").performTextReplacement("3")
        // With Jumlah 3, BOM1's M2 line becomes 5 × 3 = 15, so the material rows are scaled by the
        // quantity (M1 becomes 2 × 3 = 6).
        rule.onNodeWithText("15").assertExists()
        // Index 1 is the second material row, M2, so only M1 remains before M3 is added.
        rule.onAllNodesWithContentDescription("Hapus bahan")[1].performClick()
        rule.onNodeWithText("Tambah bahan").performTextInput("Benang")
        rule.onNodeWithText("M3 - Benang").performClick()
        // Qty bahan 4 is stored as typed and is not multiplied by Jumlah: spk_bahan holds M3 4
        // beside M1 6 (2 × 3).
        rule.onNodeWithText("Qty bahan").performTextReplacement("4")
        rule.onNodeWithContentDescription("Tambah").performClick()
        rule.onNodeWithContentDescription("Tambah Rekanan").performClick()
        rule.onNodeWithText("R1 - Penjahit Ali").performClick()
        rule.onNodeWithText("Buat SPK").performScrollTo().performClick()
        waitText("tersimpan")

        // Taken from the single spk row. The no value is reused below to find this SPK in the
        // search results.
        val (no, qty, rekanan) = db.query("SELECT no_spk, qty, kode_rekanan FROM spk") { Triple(it.getString(1), it.getDouble(2), it.getString(3)) }.single()
        assertEquals(3.0, qty, 0.0)
        assertEquals("R1", rekanan)
        assertEquals(
            mapOf("M1" to 6.0, "M3" to 4.0),
            db.query("SELECT kode_barang, qty FROM spk_bahan") { it.getString(1) to it.getDouble(2) }.toMap()
        )

        // A second SPK is made for P2. The wait checks the database count of 2, not a message, so
        // the save has been written before the search runs.
        rule.onNodeWithText("P2 - Celana").performClick()
        rule.onNodeWithText("Buat SPK").performScrollTo().performClick()
        rule.waitUntil(5_000) { db.query("SELECT COUNT(*) FROM spk") { it.getInt(1) }.single() == 2 }
        // Searching for the supplier name Ali must match exactly one SPK, showing one Bahan:
        // summary. That SPK is the first one, identified by its number and by Kemeja × 3.
        rule.onNodeWithText("Cari SPK").performTextInput("Ali")
        rule.waitForIdle()
        rule.onAllNodesWithText("Bahan:", substring = true).assertCountEquals(1)
        rule.onNodeWithText(no, substring = true).assertExists()
        rule.onNodeWithText("Kemeja × 3", substring = true).assertExists()
    }

    @Test
    fun prosesJurnalPostsOpnameDifferencesOnce_andRefusesMissingAccount() {
        val db = freshDatabase()
        // Only PERSEDIAAN is mapped to a COA at first, so the first Proses run must fail on
        // SELISIH_STOK and write no journal.
        db.execute("INSERT INTO coa (id, kode, nama) VALUES ('C1', '1-100', 'Persediaan'), ('C2', '5-900', 'Selisih Stok')")
        db.execute("INSERT INTO connected_account (id, kode, nama, coa_kode) VALUES ('A1', 'PERSEDIAAN', 'Persediaan', '1-100')")
        // O1 falls on 5 March with a time part, O2 is soft-deleted, and O3 falls in April. With
        // the range 2024-03-01 to 2024-03-31 only O1 may be posted, so a timestamp on a date
        // inside the range must still count.
        db.execute(
            """INSERT INTO stock_opname (id, no_trx, tanggal, lokasi, is_deleted) VALUES
               ('O1', 'SO-1', '2024-03-05 10:00:00', 'TK', 0), ('O2', 'SO-2', '2024-03-06', 'TK', 1), ('O3', 'SO-3', '2024-04-01', 'TK', 0)"""
        )
        // Each line is worth selisih × hpp: A gives +2 × 1000 = 2000, B gives −3 × 500 = −1500,
        // and C gives 0, which must produce no journal line.
        db.execute(
            """INSERT INTO stock_opname_detail (id, opname_id, kode_barang, stok_sistem, stok_fisik, selisih, hpp) VALUES
               ('D1', 'O1', 'A', 10, 12, 2, 1000), ('D2', 'O1', 'B', 5, 2, -3, 500), ('D3', 'O1', 'C', 4, 4, 0, 900),
               ('D4', 'O2', 'A', 0, 5, 5, 100), ('D5', 'O3', 'A', 0, 1, 1, 100)"""
        )
        rule.setScreen { ProsesJurnalScreen(onBack = {}) }
        rule.onNodeWithText("Dari tanggal").performTextReplacement("2024-03-01")
        rule.onNodeWithText("Sampai tanggal").performTextReplacement("2024-03-31")

        rule.onNodeWithText("Proses").performClick()
        waitText("Connected account SELISIH_STOK belum diatur")
        assertEquals(0, db.query("SELECT COUNT(*) FROM jurnal") { it.getInt(1) }.single())

        db.execute("INSERT INTO connected_account (id, kode, nama, coa_kode) VALUES ('A2', 'SELISIH_STOK', 'Selisih Stok', '5-900')")
        // Proses is run twice, yet the totals below equal a single posting, so a second run over
        // the same period adds no lines.
        repeat(2) { rule.onNodeWithText("Proses").performClick(); rule.waitForIdle() }
        val byCoa = db.query("SELECT coa_kode, SUM(debit), SUM(kredit), COUNT(*) FROM jurnal GROUP BY coa_kode") {
            it.getString(1) to listOf(it.getDouble(2), it.getDouble(3), it.getDouble(4))
        }.toMap()
        // The gain of 2000 debits Persediaan and credits Selisih Stok, and the loss of 1500 does
        // the reverse. Each account therefore gets two lines, and both debit and credit sum to
        // 3,500.
        assertEquals(mapOf("1-100" to listOf(2000.0, 1500.0, 2.0), "5-900" to listOf(1500.0, 2000.0, 2.0)), byCoa)
        // The total is written with a dot as the grouping separator and must appear on two nodes,
        // matching the equal debit and credit sums of 3,500.
        rule.onAllNodesWithText("3.500").assertCountEquals(2)
    }
}
