/*
 * Backs the SPK and Proses Jurnal screens. It provides lookups for products with a BOM, for items
 * and for rekanan, scales BOM materials into an order, and saves and searches orders. Each order
 * takes a per-month running number inside one transaction together with its material lines. The
 * journal pass reads the connected accounts, wipes the date range and reposts one debit and one
 * credit per nonzero stock opname difference, so running it twice over a period gives the same
 * entries.
 */
package snr.keikopos.db

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.abs

data class KodeNama(val kode: String, val nama: String)

/**
 * qty has already been multiplied by the order's quantity in bahanOf.
 */
data class SpkBahan(val kodeBarang: String, val nama: String, val qty: Double)

/**
 * bahan is a single text joining each material's name and quantity. It is empty when the order has
 * no materials.
 */
data class SpkRow(
    val noSpk: String, val tanggal: String, val produk: String, val qty: Double, val rekanan: String?, val bahan: String
)

data class JurnalRow(
    val tanggal: String, val coaKode: String, val coaNama: String, val keterangan: String, val debit: Double, val kredit: Double
)

/** Work orders (SPK) made from a BOM, and the journal that Proses Jurnal posts. */
class ProduksiJurnalDao(private val db: KeikoDatabase) {
    /** Products that have a BOM, matching [search] by kode or nama. */
    fun bomProducts(search: String): List<KodeNama> = db.query(
        """SELECT DISTINCT b.kode_barang, COALESCE(v.nama, b.nama, b.kode_barang) FROM bom b
           LEFT JOIN barang v ON v.kode = b.kode_barang
           WHERE b.kode_barang LIKE ? OR v.nama LIKE ? ORDER BY 2""", "%$search%", "%$search%"
    ) { KodeNama(it.getString(1), it.getString(2)) }

    /** The product's BOM materials, each times [qty]. */
    fun bahanOf(kodeProduk: String, qty: Double): List<SpkBahan> = db.query(
        """SELECT d.kode_barang, COALESCE(v.nama, d.kode_barang), SUM(d.qty) FROM bom_detail d
           JOIN bom b ON b.id = d.bom_id LEFT JOIN barang v ON v.kode = d.kode_barang
           WHERE b.id = (SELECT id FROM bom WHERE kode_barang = ? ORDER BY kode LIMIT 1)
           GROUP BY d.kode_barang ORDER BY MIN(d.rowid)""", kodeProduk
    ) { SpkBahan(it.getString(1), it.getString(2), it.getDouble(3) * qty) }

    /**
     * Returns at most eight matches, ordered by name. The search text is wrapped in %, so it
     * matches anywhere, and a % or _ in it acts as a wildcard.
     */
    fun barang(search: String): List<KodeNama> = db.query(
        "SELECT kode, COALESCE(nama, kode) FROM barang WHERE kode LIKE ? OR nama LIKE ? ORDER BY nama LIMIT 8",
        "%$search%", "%$search%"
    ) { KodeNama(it.getString(1), it.getString(2)) }

    /**
     * A rekanan with no nama shows its kode instead.
     */
    fun rekanan(): List<KodeNama> =
        db.query("SELECT kode, COALESCE(nama, kode) FROM rekanan ORDER BY nama") { KodeNama(it.getString(1), it.getString(2)) }

    /** Saves the order under the next number of its month (SPK-yyMM-001) and returns that number. */
    fun saveSpk(tanggal: LocalDate, kodeProduk: String, qty: Double, kodeRekanan: String?, bahan: List<SpkBahan>): String =
        db.transaction {
            // The prefix is "SPK-" plus the yyMM of the order's date, so numbering restarts every
            // month.
            val prefix = "SPK-" + tanggal.format(DateTimeFormatter.ofPattern("yyMM")) + "-"
            // MAX over text gives the highest number because the running part is zero-padded. The
            // tail after the last '-' is parsed, and a month with no orders yet gives 0. Reading
            // the max and inserting inside one transaction on the locked connection stops two
            // saves from taking the same number.
            val last = db.query("SELECT MAX(no_spk) FROM spk WHERE no_spk LIKE ?", "$prefix%") { it.getString(1) }
                .firstOrNull()?.substringAfterLast('-')?.toIntOrNull() ?: 0
            // Example: if the month's highest is 007, this order gets 008.
            val no = prefix + "%03d".format(last + 1)
            val id = UUID.randomUUID().toString()
            db.execute(
                "INSERT INTO spk (id, no_spk, tanggal, kode_barang, qty, kode_rekanan) VALUES (?, ?, ?, ?, ?, ?)",
                id, no, tanggal.toString(), kodeProduk, qty, kodeRekanan
            )
            // Each material line points to the order's new id. If any insert throws, the order and
            // all its lines roll back together.
            bahan.forEach {
                db.execute(
                    "INSERT INTO spk_bahan (id, spk_id, kode_barang, qty) VALUES (?, ?, ?, ?)",
                    UUID.randomUUID().toString(), id, it.kodeBarang, it.qty
                )
            }
            // The transaction's result is the order number, not its id.
            no
        }

    /** Saved orders, newest first, matching [search] by number, product or rekanan. */
    fun searchSpk(search: String): List<SpkRow> = db.query(
        """SELECT s.no_spk, s.tanggal, COALESCE(p.nama, s.kode_barang), s.qty, r.nama,
               (SELECT GROUP_CONCAT(COALESCE(v.nama, d.kode_barang) || ' ' || printf('%g', d.qty), ', ') FROM spk_bahan d
                LEFT JOIN barang v ON v.kode = d.kode_barang WHERE d.spk_id = s.id)
           FROM spk s LEFT JOIN barang p ON p.kode = s.kode_barang LEFT JOIN rekanan r ON r.kode = s.kode_rekanan
           WHERE s.no_spk LIKE ?1 OR s.kode_barang LIKE ?1 OR p.nama LIKE ?1 OR s.kode_rekanan LIKE ?1 OR r.nama LIKE ?1
           ORDER BY s.no_spk DESC""", "%$search%"
    ) { SpkRow(it.getString(1), it.getString(2), it.getString(3), it.getDouble(4), it.getString(5), it.getString(6) ?: "") }

    /**
     * Resolves a connected-account key to a coa kode, only when that kode exists in coa; otherwise
     * it returns null.
     */
    private fun coaOf(key: String): String? = db.query(
        "SELECT c.kode FROM connected_account ca JOIN coa c ON c.kode = ca.coa_kode WHERE ca.kode = ?", key
    ) { it.getString(1) }.firstOrNull()

    /**
     * Posts the stock opname differences of the period (selisih × hpp) and returns null, replacing the
     * period's earlier entries; returns the message instead when a connected account is missing.
     */
    fun prosesJurnal(dari: String, sampai: String): String? {
        // Both accounts are checked before the transaction starts, so a missing one leaves the
        // journal untouched.
        val persediaan = coaOf(PERSEDIAAN) ?: return "Connected account $PERSEDIAAN belum diatur"
        val selisihStok = coaOf(SELISIH_STOK) ?: return "Connected account $SELISIH_STOK belum diatur"
        db.transaction {
            // Deleting the whole range first is what makes the pass repeatable, but it also
            // removes any other jurnal entries dated in that range.
            db.execute("DELETE FROM jurnal WHERE tanggal BETWEEN ? AND ?", dari, sampai)
            // substr keeps the first ten characters, the date part, so opnames stored with a time
            // still fall in range. dari and sampai must use the same text form for BETWEEN to
            // compare them correctly.
            db.query(
                """SELECT substr(o.tanggal, 1, 10), o.no_trx, d.kode_barang, d.selisih * d.hpp FROM stock_opname o
                   JOIN stock_opname_detail d ON d.opname_id = o.id
                   WHERE o.is_deleted = 0 AND substr(o.tanggal, 1, 10) BETWEEN ? AND ? AND d.selisih * d.hpp <> 0
                   ORDER BY o.tanggal, o.no_trx""", dari, sampai
            ) { Selisih(it.getString(1), it.getString(2), it.getString(3), it.getDouble(4)) }.forEach { s ->
                val (debit, kredit) = if (s.nilai > 0) persediaan to selisihStok else selisihStok to persediaan
                val ket = "Selisih stock opname ${s.noTrx} ${s.kodeBarang}"
                // Example: selisih 3 at hpp 2000 gives nilai 6000, posted as a debit to the
                // PERSEDIAAN account and a credit to the SELISIH_STOK account. Selisih -3 swaps
                // the two sides, and both amounts stay 6000.
                post(s.tanggal, debit, ket, abs(s.nilai), 0.0)
                post(s.tanggal, kredit, ket, 0.0, abs(s.nilai))
            }
        }
        // A null return means the posting succeeded.
        return null
    }

    private data class Selisih(val tanggal: String, val noTrx: String, val kodeBarang: String, val nilai: Double)

    /**
     * Each posting is one jurnal row in which one of debit or kredit is zero.
     */
    private fun post(tanggal: String, coa: String, ket: String, debit: Double, kredit: Double) = db.execute(
        "INSERT INTO jurnal (id, tanggal, coa_kode, keterangan, debit, kredit) VALUES (?, ?, ?, ?, ?, ?)",
        UUID.randomUUID().toString(), tanggal, coa, ket, debit, kredit
    )

    /**
     * Rows whose coa is missing keep their kode and show an empty name. Rows on the same day stay
     * in posting order by rowid, so each debit sits just above its credit.
     */
    fun jurnal(dari: String, sampai: String): List<JurnalRow> = db.query(
        """SELECT j.tanggal, j.coa_kode, COALESCE(c.nama, ''), COALESCE(j.keterangan, ''), j.debit, j.kredit
           FROM jurnal j LEFT JOIN coa c ON c.kode = j.coa_kode WHERE j.tanggal BETWEEN ? AND ?
           ORDER BY j.tanggal, j.rowid""", dari, sampai
    ) { JurnalRow(it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getDouble(5), it.getDouble(6)) }

    companion object {
        /**
         * These are keys in connected_account, not coa codes; coaOf maps them to coa codes.
         */
        const val PERSEDIAAN = "PERSEDIAAN"
        const val SELISIH_STOK = "SELISIH_STOK"
    }
}

/**
 * Each call builds a new DAO over this database.
 */
fun KeikoDatabase.produksiJurnalDao() = ProduksiJurnalDao(this)
