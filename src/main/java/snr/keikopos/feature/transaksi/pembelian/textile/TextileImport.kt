/*
 * Writes and reads a CSV template for one textile item. The template has head lines of label then
 * value, then the unit header line and one row per unit. Parsing checks the shape and every
 * number, and throws IllegalArgumentException with the reason on the first problem.
 */
package snr.keikopos.feature.transaksi.pembelian.textile

import java.io.File

data class TextileImportUnit(val barcode: String, val namaUnit: String, val qty: Int, val harga: Double?)

/** One item of a textile delivery: its head, then one row per unit (roll) with its own barcode. */
data class TextileImportData(
    val supplier: String,
    val noDo: String,
    val kodeBarang: String,
    val namaBarang: String,
    val kodeProduksi: String,
    val harga: Double,
    val diskon: Double,
    val units: List<TextileImportUnit>
)

private val headLabels = listOf("supplier", "no do", "kode barang", "nama barang", "kode produksi", "harga", "diskon")
private const val UNIT_HEADER = "barcode,nama unit,qty,harga"

/**
 * Splits on every comma, so a quoted value holding a comma becomes two cells. Each cell is trimmed
 * and one pair of surrounding quotes is removed, so ` "A1" ` gives A1.
 */
private fun cells(line: String) = line.split(',').map { it.trim().removeSurrounding("\"").trim() }

/**
 * Blank text gives null, "12.5" gives 12.5, and "12a" throws, naming the field.
 */
private fun number(text: String, what: String): Double? =
    text.ifBlank { null }?.let { it.toDoubleOrNull() ?: throw IllegalArgumentException("$what bukan angka: '$it'") }

/** Writes an empty CSV template to `keikopos.export.dir` (or the home folder) and returns its path. */
fun generateTextileTemplate(): String {
    val dir = File(System.getProperty("keikopos.export.dir") ?: System.getProperty("user.home")).apply { mkdirs() }
    val file = File(dir, "template_import_textile.csv")
    // Each head line ends with a comma so its value is typed after it; an existing file of that
    // name is overwritten.
    file.writeText((headLabels.map { "$it," } + UNIT_HEADER).joinToString("\n", postfix = "\n"))
    return file.absolutePath
}

/** Reads a filled template; a file that is not one throws with the reason. */
fun parseTextileImportFile(path: String): TextileImportData {
    val lines = File(path).readLines().filter { it.isNotBlank() }
    // Matched on cleaned cells and ignoring case, so ` Barcode , Nama Unit,QTY,harga` still counts
    // as the header.
    val unitHeaderAt = lines.indexOfFirst { cells(it).joinToString(",").equals(UNIT_HEADER, ignoreCase = true) }
    require(unitHeaderAt >= 0) { "Bukan template textile: baris '$UNIT_HEADER' tidak ditemukan" }
    // The first cell, lowercased, is the label and the rest is joined back. "Nama Barang, Kain,
    // katun" gives "nama barang" to "Kain,katun", and a repeated label keeps its last value.
    val head = lines.take(unitHeaderAt).associate { line ->
        cells(line).let { it[0].lowercase() to it.drop(1).joinToString(",").trim() }
    }
    val missing = headLabels.filter { it !in head }
    require(missing.isEmpty()) { "Bukan template textile: baris ${missing.joinToString()} tidak ada" }
    val kodeBarang = head.getValue("kode barang")
    require(kodeBarang.isNotBlank()) { "Kode barang kosong" }
    val units = lines.drop(unitHeaderAt + 1).mapIndexed { i, line ->
        val c = cells(line)
        // Rows count from 1 after the header, with blank lines already dropped. Qty must be a
        // whole number, so "2.0" throws, and a missing fourth cell leaves harga null.
        val row = i + 1
        require(c.size >= 3) { "Baris unit $row kurang kolom" }
        TextileImportUnit(
            barcode = c[0],
            namaUnit = c[1],
            qty = c[2].toIntOrNull() ?: throw IllegalArgumentException("Qty baris $row bukan bilangan bulat: '${c[2]}'"),
            harga = number(c.getOrElse(3) { "" }, "Harga baris $row")
        )
    }
    require(units.isNotEmpty()) { "Tidak ada baris unit" }
    return TextileImportData(
        supplier = head.getValue("supplier"),
        noDo = head.getValue("no do"),
        kodeBarang = kodeBarang,
        namaBarang = head.getValue("nama barang"),
        kodeProduksi = head.getValue("kode produksi"),
        harga = number(head.getValue("harga"), "Harga") ?: 0.0,
        diskon = number(head.getValue("diskon"), "Diskon") ?: 0.0,
        units = units
    )
}
