/*
 * Gives each inventory table a small DAO that runs SQL through KeikoDatabase and maps ResultSet
 * rows to entities. Item reads go through the v_barang view, which adds the jenis and supplier
 * names, while item writes go to the barang table. Stock is kept per kode and lokasi. Its two
 * writers change that row inside the SQL itself, so the change applies to the stored value rather
 * than to a value read earlier. Pharmacy details, batches, customer-type prices and customer types
 * each get their own reader and upserter.
 */
package snr.keikopos.db

import java.sql.ResultSet
import java.util.UUID
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.db.entities.BarangHargaCustomerEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.models.BarangModel
import snr.keikopos.models.v_BarangModel

class BarangDao(private val db: KeikoDatabase) {
    /**
     * Reads the v_barang view, so each result carries namaJenis and namaSupplier, ordered by nama.
     */
    fun selectAll(): List<v_BarangModel> = db.query("SELECT * FROM v_barang ORDER BY nama", map = ::toVBarang)

    fun selectByKode(kode: String): v_BarangModel? =
        db.query("SELECT * FROM v_barang WHERE kode = ?", kode, map = ::toVBarang).firstOrNull()

    /**
     * Counts the barang table, not the view. COUNT always returns one row, so first() always has a
     * row to take.
     */
    fun count(): Long = db.query("SELECT COUNT(*) FROM barang") { it.getLong(1) }.first()

    /** Inserts the item, or updates the row with its id. */
    fun upsert(b: BarangModel) {
        // Unlike INSERT OR REPLACE, ON CONFLICT(id) updates the existing row in place and leaves
        // created_at out of the SET. A resaved item therefore keeps the creation time of its first
        // save.
        db.execute(
            """INSERT INTO barang (id, kode, nama, jenis, supplier, satuan, harga, hpp, harga_grosir, diskon, stok,
                   status, lacak, grosir, tipe_produk, barcode, created_at, updated_at, updated_by)
               VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
               ON CONFLICT(id) DO UPDATE SET kode = excluded.kode, nama = excluded.nama, jenis = excluded.jenis,
                   supplier = excluded.supplier, satuan = excluded.satuan, harga = excluded.harga, hpp = excluded.hpp,
                   harga_grosir = excluded.harga_grosir, diskon = excluded.diskon, stok = excluded.stok,
                   status = excluded.status, lacak = excluded.lacak, grosir = excluded.grosir,
                   tipe_produk = excluded.tipe_produk, barcode = excluded.barcode,
                   updated_at = excluded.updated_at, updated_by = excluded.updated_by""",
            b.id, b.kode, b.nama, b.jenis, b.supplier, b.satuan, b.harga, b.hpp, b.hargaGrosir, b.diskon, b.stok,
            b.status, b.lacak, b.grosir, b.tipeProduk, b.barcode, b.createdAt, b.updatedAt, b.updatedBy
        )
    }

    fun delete(id: String) = db.execute("DELETE FROM barang WHERE id = ?", id)
}

/**
 * Nullable money columns use getDoubleOrNull, so a missing price stays null. The flag columns
 * status, lacak and grosir read a NULL as 0 through getInt.
 */
fun toVBarang(rs: ResultSet) = v_BarangModel(
    id = rs.getString("id"), kode = rs.getString("kode"), nama = rs.getString("nama"),
    jenis = rs.getString("jenis"), supplier = rs.getString("supplier"), satuan = rs.getString("satuan"),
    harga = rs.getDoubleOrNull("harga"), hpp = rs.getDoubleOrNull("hpp"),
    hargaGrosir = rs.getDoubleOrNull("harga_grosir"), diskon = rs.getDoubleOrNull("diskon"),
    stok = rs.getDoubleOrNull("stok"), status = rs.getInt("status"), lacak = rs.getInt("lacak"),
    grosir = rs.getInt("grosir"), tipeProduk = rs.getString("tipe_produk"), barcode = rs.getString("barcode"),
    createdAt = rs.getString("created_at"), updatedAt = rs.getString("updated_at"),
    updatedBy = rs.getString("updated_by"), namaJenis = rs.getString("nama_jenis"),
    namaSupplier = rs.getString("nama_supplier")
)

class StockDao(private val db: KeikoDatabase) {
    // stok and awal are read with getDouble, so a NULL becomes 0.0.
    private fun toStock(rs: ResultSet) = StockEntity(
        rs.getString("id"), rs.getString("kode"), rs.getString("lokasi"),
        rs.getDouble("stok"), rs.getDouble("awal"), rs.getInt("is_deleted")
    )

    // Unlike selectByKode, this returns rows marked is_deleted as well.
    fun selectAllStock(): List<StockEntity> = db.query("SELECT * FROM stock", map = ::toStock)

    fun selectByKode(kode: String): List<StockEntity> =
        db.query("SELECT * FROM stock WHERE kode = ? AND is_deleted = 0", kode, map = ::toStock)

    // Returns 0.0 when the item has no row at that lokasi. Rows marked is_deleted are not filtered
    // out.
    fun getStok(kode: String, lokasi: String): Double =
        db.query("SELECT stok FROM stock WHERE kode = ? AND lokasi = ?", kode, lokasi) { it.getDouble(1) }.firstOrNull() ?: 0.0

    /** Adds [delta] to the item's stock at the lokasi, creating the row at zero first. */
    fun addStok(kode: String, lokasi: String, delta: Double) {
        // Example: with no row yet, delta 5 inserts stok 5 and awal 0, and a later delta -2 leaves
        // stok 3. The upsert needs a unique constraint on (kode, lokasi). The random id is used
        // only when a new row is inserted.
        db.execute(
            """INSERT INTO stock (id, kode, lokasi, stok, awal) VALUES (?, ?, ?, ?, 0)
               ON CONFLICT(kode, lokasi) DO UPDATE SET stok = stok + excluded.stok""",
            UUID.randomUUID().toString(), kode, lokasi, delta
        )
    }

    /** Sets the opening stock: the stock moves by the change of [awal]. */
    fun setAwal(kode: String, lokasi: String, awal: Double) {
        // In the update, the bare stok and awal are the old stored values. Example: with stok 12
        // and awal 10, setting awal to 15 gives stok 12 - 10 + 15 = 17 and awal 15. A new row
        // starts with stok and awal both equal to awal.
        db.execute(
            """INSERT INTO stock (id, kode, lokasi, stok, awal) VALUES (?, ?, ?, ?, ?)
               ON CONFLICT(kode, lokasi) DO UPDATE SET stok = stok - awal + excluded.awal, awal = excluded.awal""",
            UUID.randomUUID().toString(), kode, lokasi, awal, awal
        )
    }
}

class BarangFarmasiDao(private val db: KeikoDatabase) {
    /**
     * Only het is numeric and reads null when empty; every other field is text.
     */
    private fun toFarmasi(rs: ResultSet) = BarangFarmasiEntity(
        rs.getString("kode_barang"), rs.getString("kategori_obat"), rs.getString("bentuk_sediaan"),
        rs.getString("indikasi"), rs.getString("komposisi"), rs.getString("dosis"), rs.getString("aturan_pakai"),
        rs.getString("no_reg_bpom"), rs.getDoubleOrNull("het"), rs.getString("kemasan")
    )

    fun selectAll(): List<BarangFarmasiEntity> = db.query("SELECT * FROM barang_farmasi", map = ::toFarmasi)

    fun selectByKode(kode: String): BarangFarmasiEntity? =
        db.query("SELECT * FROM barang_farmasi WHERE kode_barang = ?", kode, map = ::toFarmasi).firstOrNull()

    fun upsert(f: BarangFarmasiEntity) {
        // This VALUES list has no column names, so it relies on the table's columns being in
        // exactly this order.
        db.execute(
            "INSERT OR REPLACE INTO barang_farmasi VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            f.kodeBarang, f.kategoriObat, f.bentukSediaan, f.indikasi, f.komposisi, f.dosis, f.aturanPakai,
            f.noRegBpom, f.het, f.kemasan
        )
    }
}

class BatchStockDao(private val db: KeikoDatabase) {
    private fun toBatch(rs: ResultSet) = BatchStockEntity(
        rs.getString("id"), rs.getString("kode_barang"), rs.getString("no_batch"), rs.getString("lokasi"),
        rs.getString("tgl_expired"), rs.getDouble("stok"), rs.getInt("stok_awal"),
        rs.getDouble("harga_beli_satuan"), rs.getLong("created_at"), rs.getInt("is_deleted")
    )

    /**
     * Returns every batch of the item, including those marked deleted, oldest first. Callers
     * filter as needed.
     */
    fun selectByBarang(kode: String): List<BatchStockEntity> =
        db.query("SELECT * FROM batch_stock WHERE kode_barang = ? ORDER BY created_at", kode, map = ::toBatch)

    fun upsert(b: BatchStockEntity) {
        // Like the pharmacy upsert, this is positional: the ten values must follow the batch_stock
        // column order.
        db.execute(
            "INSERT OR REPLACE INTO batch_stock VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
            b.id, b.kodeBarang, b.noBatch, b.lokasi, b.tglExpired, b.stok, b.stokAwal, b.hargaBeliSatuan,
            b.createdAt, b.isDeleted
        )
    }
}

class BarangHargaCustomerDao(private val db: KeikoDatabase) {
    /**
     * Returns only prices not marked deleted, one per customer type row.
     */
    fun selectByBarang(kode: String): List<BarangHargaCustomerEntity> =
        db.query("SELECT * FROM barang_harga_customer WHERE kode_barang = ? AND is_deleted = 0", kode) {
            BarangHargaCustomerEntity(
                it.getString("id"), it.getString("kode_barang"), it.getString("customer_type_id"),
                it.getDouble("harga"), it.getLong("date_created"), it.getInt("is_deleted"), it.getInt("is_synced")
            )
        }

    /**
     * Removes every price row of the item from the table, including rows that are only marked
     * is_deleted.
     */
    fun deleteByBarang(kode: String) = db.execute("DELETE FROM barang_harga_customer WHERE kode_barang = ?", kode)

    fun upsert(h: BarangHargaCustomerEntity) {
        // Positional insert: the seven values must follow the barang_harga_customer column order.
        db.execute(
            "INSERT OR REPLACE INTO barang_harga_customer VALUES (?, ?, ?, ?, ?, ?, ?)",
            h.id, h.kodeBarang, h.customerTypeId, h.harga, h.dateCreated, h.isDeleted, h.isSynced
        )
    }
}

class CustomerTypeDao(private val db: KeikoDatabase) {
    /**
     * Returns only active types, ordered by name. Columns are read by their position in the
     * SELECT.
     */
    fun selectAllActive(): List<CustomerTypeEntity> =
        db.query("SELECT id, nama, is_active FROM customer_type WHERE is_active = 1 ORDER BY nama") {
            CustomerTypeEntity(it.getString(1), it.getString(2), it.getInt(3))
        }
}
