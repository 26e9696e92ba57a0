/*
 * Drives the master-data screens through Compose UI tests and checks both what the screen shows
 * and which rows reach the tables. The helpers wrap a click, a text replacement and a wait of up
 * to five seconds for text to appear. Each test calls freshDatabase before setScreen, so no rows
 * carry over between tests. The second test changes screens through one mutable state, so settings
 * saved on one screen are read back by the next.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.sections.MasterDataSection
import snr.keikopos.freshDatabase
import snr.keikopos.setScreen

class MasterCrudTest {
    @get:Rule
    val rule = createComposeRule()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()

    private fun type(label: String, text: String) = rule.onNodeWithText(label).performTextReplacement(text)

    /**
     * Polls for up to 5,000 ms until at least one node carries exactly this text. It is used for
     * messages that may appear only after the click has returned.
     */
    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun jenisAddEditDeleteWithEmptyAndDuplicateKodeRefused() {
        val db = freshDatabase()
        // Kept as a lambda so each call re-queries the table after the latest UI action. It
        // returns (kode, nama) pairs sorted by kode.
        val jenis = { db.query("SELECT kode, nama FROM jenis ORDER BY kode") { it.getString(1) to it.getString(2) } }
        rule.setScreen { JenisScreen(onBack = {}) }

        // Saving with a Nama but no Kode must be refused. The J1 row is written only after Kode is
        // typed into the same form.
        type("Nama", "Makanan")
        click("Simpan")
        waitForText("Kode wajib diisi")
        type("Kode", "J1")
        click("Simpan")
        click("Baru")
        type("Kode", "J2")
        type("Nama", "Minuman")
        click("Simpan")
        click("Baru")
        // A new record that reuses kode J1 is refused with a message. The assertion below shows
        // that neither the duplicate nor its Nama Lain reached the table.
        type("Kode", "J1")
        type("Nama", "Lain")
        click("Simpan")
        waitForText("Kode J1 sudah dipakai")
        assertEquals(listOf("J1" to "Makanan", "J2" to "Minuman"), jenis())

        click("Baru")
        // Clicking the J2 row loads it into the form, so Simpan updates that record in place and
        // Hapus then deletes the same record.
        click("J2")
        type("Nama", "Minuman Dingin")
        click("Simpan")
        rule.waitForIdle()
        assertEquals(listOf("J1" to "Makanan", "J2" to "Minuman Dingin"), jenis())
        click("Hapus")
        rule.waitForIdle()
        assertEquals(listOf("J1" to "Makanan"), jenis())
    }

    @Test
    fun hakAksesAndTipeUsahaDriveTheMasterGrid() {
        freshDatabase()
        // Assigning this state recomposes the when below to another screen without rebuilding the
        // database.
        var screen by mutableStateOf("akses")
        rule.setScreen {
            when (screen) {
                "akses" -> HakAksesScreen(onBack = {})
                "perusahaan" -> PerusahaanScreen(onBack = {})
                else -> MasterDataSection(LocalSessionManager.current)
            }
        }
        // Clicks Jenis under ADMIN on the access screen and saves, then clicks RETAIL and APOTEK
        // for company P1. The grid must then show Racikan and Barang but not Jenis.
        click("ADMIN")
        click("Jenis")
        click("Simpan")
        rule.waitForIdle()
        screen = "perusahaan"
        rule.waitForIdle()
        click("P1")
        click("RETAIL")
        click("APOTEK")
        click("Simpan")
        rule.waitForIdle()
        screen = "grid"
        rule.waitForIdle()
        rule.onNodeWithText("Racikan").assertExists()
        rule.onNodeWithText("Barang").assertExists()
        rule.onNodeWithText("Jenis").assertDoesNotExist()
    }
}
