/*
 * Records stock opname, transfer stock and purchase transactions in the local database, and moves
 * the stock table by each line's quantity through stockDao().addStok inside the same
 * db.transaction call. Opname and transfer numbers come from nextNo, which counts the day's
 * existing numbers in the header table, while a purchase number is passed in by the caller. Each
 * save writes the header first, then one detail row per item, and each detail row is followed by
 * its stock move. The list methods read headers newest first and fill each row's lines with a
 * second query per header.
 */
package snr.keikopos.db

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils

/**
 * One counted item of an opname. selisih is stokFisik minus stokSistem, as saveOpname stores it,
 * and nama is null when no barang row matches the kode.
 */
data class OpnameLine(val kode: String, val nama: String?, val stokSistem: Double, val stokFisik: Double, val selisih: Double)

/**
 * An opname header with its lines; isDeleted is true only when the stored flag is 1.
 */
data class OpnameRow(val id: String, val noTrx: String, val tanggal: String, val lokasi: String, val isDeleted: Boolean, val lines: List<OpnameLine>)

data class TransferLine(val kode: String, val nama: String?, val qty: Double)

/**
 * A transfer header with its lines, where dari and ke are the source and target lokasi.
 */
data class TransferRow(val id: String, val noTrx: String, val tanggal: String, val dari: String, val ke: String, val lines: List<TransferLine>)

/** Stock opname, transfer stock and purchase: each save moves the stock table with it. */
class StockTransaksiDao(private val db: KeikoDatabase) {
    /**
     * Every stock move in this class goes through this one StockDao.
     */
    private val stock = db.stockDao()

    private fun uuid() = UUID.randomUUID().toString()

    /** The item whose kode, or else whose barcode, is [code]. */
    fun findBarang(code: String): v_BarangModel? =
        db.query("SELECT * FROM v_barang WHERE kode = ? OR barcode = ? ORDER BY kode = ? DESC LIMIT 1", code, code, code, map = ::toVBarang).firstOrNull()

    /** PREFIX-yyyyMMdd-001, numbered within the day. */
    fun nextNo(table: String, prefix: String): String {
        // BASIC_ISO_DATE formats today as yyyyMMdd, so p looks like SO-yyyyMMdd-.
        val p = "$prefix-${LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)}-"
        // Counts the rows of [table] whose no_trx starts with p, which are today's numbers for
        // this prefix.
        val n = db.query("SELECT COUNT(*) FROM $table WHERE no_trx LIKE ?", "$p%") { it.getInt(1) }.first()
        // With 4 such rows the next number is p + 005. padStart only pads, so the 1000th number of
        // a day gets four digits.
        return p + (n + 1).toString().padStart(3, '0')
    }

    /** Sets each item's stock at [lokasi] to its count ([fisik] by kode) and keeps the opname with its differences; returns its number. */
    fun saveOpname(lokasi: String, fisik: Map<String, Double>): String = db.transaction {
        val id = uuid()
        val no = nextNo("stock_opname", "SO")
        db.execute("INSERT INTO stock_opname (id, no_trx, tanggal, lokasi) VALUES (?, ?, ?, ?)", id, no, DateTimeUtils.getCurrentDateTimeString(), lokasi)
        fisik.forEach { (kode, qty) ->
            val sistem = stock.getStok(kode, lokasi)
            // The item's hpp is stored with the line; an item missing from barang gets 0.0.
            val hpp = db.query("SELECT hpp FROM barang WHERE kode = ?", kode) { it.getDouble(1) }.firstOrNull() ?: 0.0
            db.execute(
                "INSERT INTO stock_opname_detail (id, opname_id, kode_barang, stok_sistem, stok_fisik, selisih, hpp) VALUES (?, ?, ?, ?, ?, ?, ?)",
                uuid(), id, kode, sistem, qty, qty - sistem, hpp
            )
            // The difference goes to addStok, not the count: counting 7 against a system stock of
            // 10 passes -3.
            stock.addStok(kode, lokasi, qty - sistem)
        }
        // The value of the transaction block, the opname number, is what the method returns.
        no
    }

    /**
     * Headers come newest first, with ties broken by number. Each header then costs one more query
     * for its lines, sorted by kode.
     */
    fun listOpname(): List<OpnameRow> =
        db.query("SELECT id, no_trx, tanggal, lokasi, is_deleted FROM stock_opname ORDER BY tanggal DESC, no_trx DESC") {
            OpnameRow(it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getInt(5) == 1, emptyList())
        }.map { o ->
            o.copy(lines = db.query(
                """SELECT d.kode_barang, b.nama, d.stok_sistem, d.stok_fisik, d.selisih FROM stock_opname_detail d
                   LEFT JOIN barang b ON b.kode = d.kode_barang WHERE d.opname_id = ? ORDER BY d.kode_barang""", o.id
            ) { OpnameLine(it.getString(1), it.getString(2), it.getDouble(3), it.getDouble(4), it.getDouble(5)) })
        }

    /** Deletes (stock moves back by -selisih) or undeletes (by +selisih again) the opname; a row already so is left alone. */
    fun setOpnameDeleted(id: String, deleted: Boolean) = db.transaction {
        // The update matches only while the flag still holds the opposite value, so it reports 1
        // row once per real change. A second delete of the same opname changes nothing and moves
        // no stock.
        if (db.execute("UPDATE stock_opname SET is_deleted = ? WHERE id = ? AND is_deleted = ?", deleted, id, !deleted) == 1) {
            // The row is known to exist here, since the update just matched it.
            val lokasi = db.query("SELECT lokasi FROM stock_opname WHERE id = ?", id) { it.getString(1) }.first()
            // Each line's selisih is undone or applied again at the opname's lokasi: a line stored
            // with -3 gets +3 on delete and -3 again on undelete.
            db.query("SELECT kode_barang, selisih FROM stock_opname_detail WHERE opname_id = ?", id) { it.getString(1) to it.getDouble(2) }
                .forEach { (kode, selisih) -> stock.addStok(kode, lokasi, if (deleted) -selisih else selisih) }
        }
    }

    /** Moves each item's [qty] (by kode) from [dari] to [ke] and keeps the transfer; returns its number. */
    fun saveTransfer(dari: String, ke: String, qty: Map<String, Double>): String = db.transaction {
        val id = uuid()
        val no = nextNo("transfer_stock", "TS")
        db.execute("INSERT INTO transfer_stock (id, no_trx, tanggal, dari_lokasi, ke_lokasi) VALUES (?, ?, ?, ?, ?)", id, no, DateTimeUtils.getCurrentDateTimeString(), dari, ke)
        qty.forEach { (kode, q) ->
            db.execute("INSERT INTO transfer_stock_detail (id, transfer_id, kode_barang, qty) VALUES (?, ?, ?, ?)", uuid(), id, kode, q)
            // The same q leaves dari and enters ke, so the total across lokasi stays the same;
            // when dari equals ke the two moves cancel.
            stock.addStok(kode, dari, -q)
            stock.addStok(kode, ke, q)
        }
        no
    }

    /** Keeps the purchase [noTrx] with its lines, adds each line's qty to the stock of its lokasi and stores its [units]. */
    fun saveBeli(noTrx: String, kdSupp: String?, noSj: String, lokasi: String?, lines: List<BeliDetailModel>, units: List<BarangUnitEntity>) = db.transaction {
        // noTrx comes from the caller, not from nextNo, and the header lokasi may be null.
        db.execute("INSERT INTO beli (id, no_trx, tanggal, kd_supp, no_sj, lokasi) VALUES (?, ?, ?, ?, ?, ?)", uuid(), noTrx, DateTimeUtils.getCurrentDateTimeString(), kdSupp, noSj, lokasi)
        lines.forEachIndexed { i, l ->
            val lineLokasi = l.lokasi ?: lokasi
            // no_urut is the 1-based position of the line. A missing id gets a new UUID, and
            // missing amounts are stored as 0.0.
            db.execute(
                "INSERT INTO beli_detail (id, no_trx, no_urut, kode_barang, hpp, qty, satuan, sub_total, sub_discount, lokasi) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                l.id ?: uuid(), noTrx, i + 1, l.kodeBarang, l.hpp ?: 0.0, l.qty ?: 0.0, l.satuan, l.subTotal ?: 0.0, l.subDiscount ?: 0.0, lineLokasi
            )
            // Stock moves at the line's lokasi by its qty, or by 0.0 when qty is null.
            stock.addStok(l.kodeBarang!!, lineLokasi!!, l.qty ?: 0.0)
        }
        val unitDao = db.barangUnitDao()
        // Units are upserted after all lines, inside the same transaction block.
        units.forEach(unitDao::upsert)
    }

    /**
     * Works the same way as listOpname: headers newest first, then one query per transfer for its
     * lines, sorted by kode.
     */
    fun listTransfer(): List<TransferRow> =
        db.query("SELECT id, no_trx, tanggal, dari_lokasi, ke_lokasi FROM transfer_stock ORDER BY tanggal DESC, no_trx DESC") {
            TransferRow(it.getString(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5), emptyList())
        }.map { t ->
            t.copy(lines = db.query(
                """SELECT d.kode_barang, b.nama, d.qty FROM transfer_stock_detail d
                   LEFT JOIN barang b ON b.kode = d.kode_barang WHERE d.transfer_id = ? ORDER BY d.kode_barang""", t.id
            ) { TransferLine(it.getString(1), it.getString(2), it.getDouble(3)) })
        }
}

/**
 * Builds a new StockTransaksiDao on each call.
 */
fun KeikoDatabase.stockTransaksiDao() = StockTransaksiDao(this)
