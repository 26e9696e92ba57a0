/*
 * Plain data classes for rows of the local database, plus one helper that checks a role's
 * comma-separated permission list.
 */
package snr.keikopos.db.entities

// Rows of the local SQLite database (see schema.sql), one data class a table.

data class PerusahaanEntity(
    val id: String,
    val kode: String,
    val nama: String?,
    val tipeUsaha: String?
)

/** A role: [permissions] holds the permission keys it grants, comma-separated. */
data class HakAksesEntity(
    val id: String,
    val kode: String,
    val nama: String?,
    val permissions: String
)

/**
 * Splits on commas and trims each part before an exact, case-sensitive match: with permissions "A,
 * B", key "B" is found but "b" is not.
 */
fun HakAksesEntity.hasPermission(key: String): Boolean =
    permissions.split(',').any { it.trim() == key }

data class UserEntity(
    val id: String,
    val kode: String,
    val nama: String?,
    val hakAksesId: String?,
    val perusahaanId: String?
)

/**
 * isActive is an Int flag that is 1 unless given otherwise.
 */
data class CustomerTypeEntity(
    val id: String,
    val nama: String,
    val isActive: Int = 1
)

/**
 * The stock figure of one item at one lokasi. kode and lokasi may be null, and isDeleted is an Int
 * flag that defaults to 0.
 */
data class StockEntity(
    val id: String,
    val kode: String?,
    val lokasi: String?,
    val stok: Double,
    val awal: Double,
    val isDeleted: Int = 0
)

data class BarangFarmasiEntity(
    val kodeBarang: String,
    val kategoriObat: String?,
    val bentukSediaan: String?,
    val indikasi: String?,
    val komposisi: String?,
    val dosis: String?,
    val aturanPakai: String?,
    val noRegBpom: String?,
    val het: Double?,
    val kemasan: String?
)

/**
 * The price of an item for one customer type. BarangMultiPriceDialog writes these with the current
 * millis as dateCreated and 0 for both isDeleted and isSynced.
 */
data class BarangHargaCustomerEntity(
    val id: String,
    val kodeBarang: String,
    val customerTypeId: String,
    val harga: Double,
    val dateCreated: Long,
    val isDeleted: Int,
    val isSynced: Int
)

/** One batch of an item at a lokasi; [stokAwal] is what the batch started with. */
data class BatchStockEntity(
    val id: String,
    val kodeBarang: String,
    val noBatch: String,
    val lokasi: String?,
    val tglExpired: String?,
    val stok: Double,
    val stokAwal: Int,
    val hargaBeliSatuan: Double,
    val createdAt: Long,
    val isDeleted: Int = 0
)

/**
 * An item variant with one required attribute and value pair and an optional second pair, each
 * variant having its own barcode, price and stock.
 */
data class BarangVarianEntity(
    val id: String,
    val kodeBarang: String,
    val atribut1: String,
    val nilai1: String,
    val atribut2: String?,
    val nilai2: String?,
    val barcode: String?,
    val harga: Double?,
    val stok: Double
)

/** A single tracked unit of an item (a roll of cloth, a serial-numbered piece). */
data class BarangUnitEntity(
    val id: String,
    val kodeBarang: String,
    val barcode: String,
    val namaUnit: String?,
    val qty: Int,
    val hpp: Double?,
    val lokasi: String?,
    val status: String,
    val kodeProduksi: String?,
    val tanggalMasuk: String?,
    val createdAt: Long
)

/** The stock history of an item at one lokasi: its batches. */
data class HeaderHistoryBarangEntity(
    val idHeaderHistoryBarang: String,
    val kodeBarang: String,
    val kodeLokasi: String
)
