/*
 * Reads and writes master data directly on the local database through DatabaseHelper, and
 * RepositorySwitcher hands out one instance of each repository. saveBarangGrid checks the kode and
 * the plan limit before it writes the item and its opening stock together. countBarang and
 * searchBarang page through the v_barang view with one shared filter. The per-item lookups fetch
 * stock, variants, batches, units or customer prices for a whole page of items in one query each,
 * grouped by kode.
 */
package snr.keikopos.shared.repository

import java.util.UUID
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.toVBarang
import snr.keikopos.feature.master.StrukResult
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.services.TenantLimitService

data class StockPerLokasi(val lokasi: String, val stok: Double)

/** The program has one backend, the local database, so it hands out the local repositories. */
class RepositorySwitcher {
    val barangRepository = BarangRepository()
    private val jenisRepository = JenisRepository()
    private val lokasiRepository = LokasiRepository()
    private val supplierRepository = SupplierRepository()

    fun getJenisRepository() = jenisRepository
    fun getLokasiRepository() = lokasiRepository
    fun getSupplierRepository() = supplierRepository
}

class JenisRepository {
    fun getJenisList(): List<JenisModel> = DatabaseHelper.getDatabase().getAllJenis()
}

class LokasiRepository {
    fun getLokasiList(): List<LokasiModel> = DatabaseHelper.getDatabase().getAllLokasi()
}

class SupplierRepository {
    fun getSupplierList(): List<SupplierModel> = DatabaseHelper.getDatabase()
        .query("SELECT id, kode, nama FROM supplier ORDER BY nama") { SupplierModel(it.getString(1), it.getString(2), it.getString(3)) }
}

class BarangRepository {
    /**
     * A getter, so every call asks DatabaseHelper for the database instead of keeping the one that
     * was current when the repository was built.
     */
    private val db get() = DatabaseHelper.getDatabase()

    fun getVBarangList(): List<v_BarangModel> = db.barangDao().selectAll()

    fun getVBarangByKode(kode: String): v_BarangModel? = db.barangDao().selectByKode(kode)

    fun getBarangByKode(kode: String): BarangModel? = getVBarangByKode(kode)?.toModel()

    fun getBarangCount(): Long = db.barangDao().count()

    fun saveBarang(barang: BarangModel) = db.barangDao().upsert(barang)

    fun deleteBarang(id: String) = db.barangDao().delete(id)

    fun updateStockAwal(kode: String, lokasi: String, stokAwal: Double) = db.stockDao().setAwal(kode, lokasi, stokAwal)

    /**
     * Saves the item with its opening stock at [lokasi]. A kode that another item holds is refused,
     * and so is a new item past the plan's item limit.
     */
    fun saveBarangGrid(barang: BarangModel, lokasi: String, stokAwal: Double, @Suppress("UNUSED_PARAMETER") tipeUsaha: String?): StrukResult = try {
        val existing = getVBarangByKode(barang.kode)
        val isNew = barang.id.isBlank()
        val limits = TenantLimitService.getLimitsFromSession()
        when {
            // A new item has a blank id, so any existing row with the same kode differs from it
            // and is refused; an edit passes only when the row found is the item itself.
            existing != null && existing.id != barang.id -> StrukResult.DuplicateError("Kode ${barang.kode} sudah dipakai ${existing.nama ?: ""}")
            // The count is taken before the insert, so adding one tests the total after saving: on
            // FREE with 50 items, 51 is refused. Edits skip this check.
            isNew && !TenantLimitService.isWithinItemsLimit(getBarangCount().toInt() + 1, limits) ->
                StrukResult.UpgradeRequired("Batas jumlah barang tercapai untuk paket Anda. " + TenantLimitService.describeLimits(limits))
            else -> {
                // The item and its opening stock are written in one transaction. A zero opening
                // stock writes no stock row; the stock row is keyed by kode, not by the new UUID.
                db.transaction {
                    saveBarang(if (isNew) barang.copy(id = UUID.randomUUID().toString()) else barang)
                    if (stokAwal != 0.0) updateStockAwal(barang.kode, lokasi, stokAwal)
                }
                StrukResult.Success(barang.kode)
            }
        }
    } catch (e: Exception) {
        // Any exception, from the checks or the transaction, becomes an Error result carrying its
        // message, or the exception text when the message is null.
        StrukResult.Error(e.message ?: e.toString())
    }

    /**
     * Builds the FROM and WHERE part with its parameters in placeholder order. The term is wrapped
     * in % and matched against both kode and nama; a filter of A and B adds IN (?, ?) with the
     * params %t%, %t%, A, B. A null or empty filter adds no type condition.
     */
    private fun filterSql(term: String, tipeProdukFilter: List<String>?): Pair<String, List<Any?>> {
        val params = mutableListOf<Any?>("%$term%", "%$term%")
        var sql = " FROM v_barang WHERE (kode LIKE ? OR nama LIKE ?)"
        if (!tipeProdukFilter.isNullOrEmpty()) {
            sql += " AND tipe_produk IN (${tipeProdukFilter.joinToString { "?" }})"
            params.addAll(tipeProdukFilter)
        }
        return sql to params
    }

    fun countBarang(term: String, tipeProdukFilter: List<String>?): Int {
        val (sql, params) = filterSql(term, tipeProdukFilter)
        // Uses the same filterSql as searchBarang, so the total matches the rows the pages walk
        // through.
        return db.query("SELECT COUNT(*)$sql", *params.toTypedArray()) { it.getInt(1) }.first()
    }

    fun searchBarang(term: String, tipeProdukFilter: List<String>?, limit: Int, offset: Int): List<v_BarangModel> {
        val (sql, params) = filterSql(term, tipeProdukFilter)
        // Limit and offset are appended after the filter values because their placeholders come
        // last in the SQL.
        return db.query("SELECT *$sql ORDER BY nama LIMIT ? OFFSET ?", *(params + limit + offset).toTypedArray(), map = ::toVBarang)
    }

    /**
     * Expands the single (?) in sql to one placeholder per item, so three items give IN (?, ?, ?),
     * binds the kodes and groups the mapped pairs by kode. Within each group, rows keep the
     * query's ORDER BY. An item with no rows has no key, and an empty list returns an empty map
     * without querying.
     */
    private fun <T> perKode(items: List<v_BarangModel>, sql: String, map: (java.sql.ResultSet) -> Pair<String, T>): Map<String, List<T>> {
        if (items.isEmpty()) return emptyMap()
        val kodes = items.map { it.kode }
        return db.query(sql.replace("(?)", "(${kodes.joinToString { "?" }})"), *kodes.toTypedArray(), map = map)
            .groupBy({ it.first }, { it.second })
    }

    fun getStockPerLokasi(items: List<v_BarangModel>): Map<String, List<StockPerLokasi>> =
        perKode(items, "SELECT kode, lokasi, stok FROM stock WHERE is_deleted = 0 AND kode IN (?) ORDER BY lokasi") {
            it.getString(1) to StockPerLokasi(it.getString(2), it.getDouble(3))
        }

    fun getVarianStock(items: List<v_BarangModel>): Map<String, List<Pair<String, Double>>> =
        perKode(items, "SELECT kode_barang, nilai1, nilai2, stok FROM barang_varian WHERE kode_barang IN (?)") {
            // The label joins the non-null nilai values with a slash: Merah and XL give Merah/XL,
            // and a null nilai2 gives just Merah.
            it.getString(1) to (listOfNotNull(it.getString(2), it.getString(3)).joinToString("/") to it.getDouble(4))
        }

    fun getBatchStock(items: List<v_BarangModel>): Map<String, List<Triple<String, String?, Double>>> =
        perKode(items, "SELECT kode_barang, no_batch, lokasi, stok FROM batch_stock WHERE is_deleted = 0 AND stok > 0 AND kode_barang IN (?) ORDER BY tgl_expired") {
            it.getString(1) to Triple(it.getString(2), it.getString(3), it.getDouble(4))
        }

    /** Per item: how many units are in stock, and their total quantity. */
    fun getUnitStock(items: List<v_BarangModel>): Map<String, Pair<Int, Double>> =
        perKode(items, "SELECT kode_barang, COUNT(*), SUM(qty) FROM barang_unit WHERE status = 'TERSEDIA' AND kode_barang IN (?) GROUP BY kode_barang") {
            // GROUP BY gives one row per kode, so each list holds one pair and first takes it: the
            // count of available units and their summed qty.
            it.getString(1) to (it.getInt(2) to it.getDouble(3))
        }.mapValues { it.value.first() }

    fun getHargaCustomer(items: List<v_BarangModel>): Map<String, List<Pair<String, Double>>> =
        perKode(items, "SELECT h.kode_barang, t.nama, h.harga FROM barang_harga_customer h JOIN customer_type t ON t.id = h.customer_type_id WHERE h.is_deleted = 0 AND h.kode_barang IN (?)") {
            it.getString(1) to (it.getString(2) to it.getDouble(3))
        }
}
