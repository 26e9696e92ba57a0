/*
 * Defines the plain data rows that the master screens and repositories pass around. The three
 * picker masters share KodeNamaModel, so one list can show any of them by kode and nama. An item
 * is read from the view as a v_BarangModel, turned into a BarangModel by toModel for the form, and
 * saved back in that shape. BeliDetailModel holds one purchase line, and every one of its fields
 * is optional.
 */
package snr.keikopos.models

/** A master row that a picker lists by kode and nama. */
interface KodeNamaModel {
    val id: String
    val kode: String
    val nama: String?
}

/**
 * Jenis, lokasi and supplier rows differ only in type; each one is built from an id, kode and nama
 * column in that order.
 */
data class JenisModel(override val id: String, override val kode: String, override val nama: String?) : KodeNamaModel

data class LokasiModel(override val id: String, override val kode: String, override val nama: String?) : KodeNamaModel

data class SupplierModel(override val id: String, override val kode: String, override val nama: String?) : KodeNamaModel

/** The item as the form edits it; a blank [id] is an item not yet saved. */
data class BarangModel(
    val id: String = "",
    val kode: String = "",
    val nama: String? = null,
    val jenis: String? = null,
    val supplier: String? = null,
    val satuan: String? = "PCS",
    val harga: Double? = null,
    val hpp: Double? = null,
    val hargaGrosir: Double? = null,
    val diskon: Double? = null,
    val stok: Double? = null,
    val status: Int = 1,
    val lacak: Int = 0,
    val grosir: Int = 0,
    val tipeProduk: String? = null,
    val barcode: String? = null,
    val kuantBesar: Int = 1,
    val kuantTengah: Int = 1,
    val kuantKecil: Int = 1,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val updatedBy: String? = null
)

/** A row of the v_barang view: the item with its jenis and supplier names. */
data class v_BarangModel(
    val id: String,
    val kode: String,
    val nama: String?,
    val jenis: String?,
    val supplier: String?,
    val satuan: String?,
    val harga: Double?,
    val hpp: Double?,
    val hargaGrosir: Double?,
    val diskon: Double?,
    val stok: Double?,
    val status: Int,
    val lacak: Int,
    val grosir: Int,
    val tipeProduk: String?,
    val barcode: String?,
    val createdAt: String?,
    val updatedAt: String?,
    val updatedBy: String?,
    val namaJenis: String?,
    val namaSupplier: String?
)

/**
 * Copies every column the two types share. namaJenis and namaSupplier have no place in BarangModel
 * and are dropped. kuantBesar, kuantTengah and kuantKecil are not in the view row, so they always
 * come out at their default of 1.
 */
fun v_BarangModel.toModel() = BarangModel(
    id = id, kode = kode, nama = nama, jenis = jenis, supplier = supplier, satuan = satuan,
    harga = harga, hpp = hpp, hargaGrosir = hargaGrosir, diskon = diskon, stok = stok,
    status = status, lacak = lacak, grosir = grosir, tipeProduk = tipeProduk, barcode = barcode,
    createdAt = createdAt, updatedAt = updatedAt, updatedBy = updatedBy
)

/** A line of a purchase. */
data class BeliDetailModel(
    val id: String? = null,
    val noTrx: String? = null,
    val noUrut: Int? = null,
    val kodeBarang: String? = null,
    val namaBarang: String? = null,
    val hpp: Double? = null,
    val qty: Double? = null,
    val satuan: String? = null,
    val subTotal: Double? = null,
    val subDiscount: Double? = null,
    val qty2: String? = null,
    val konversi: Double? = null,
    val lokasi: String? = null
)
