package snr.keikopos.feature.master

import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.text.input.TextFieldValue
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.StockPerLokasi

// State getters and setters used by the barang screen.
private fun getLokasiExpanded(lokasiExpanded: MutableState<Boolean>) = lokasiExpanded.value
private fun setLokasiExpanded(lokasiExpanded: MutableState<Boolean>, expanded: Boolean) { lokasiExpanded.value = expanded }
private fun getLokasiExpandedAlt(lokasiExpanded: MutableState<Boolean>) = lokasiExpanded.value
private fun setLokasiExpandedAlt(lokasiExpanded: MutableState<Boolean>, expanded: Boolean) { lokasiExpanded.value = expanded }
private fun getKategoriExpanded(kategoriExpanded: MutableState<Boolean>) = kategoriExpanded.value
private fun setKategoriExpanded(kategoriExpanded: MutableState<Boolean>, expanded: Boolean) { kategoriExpanded.value = expanded }
private fun getBentukExpanded(bentukExpanded: MutableState<Boolean>) = bentukExpanded.value
private fun setBentukExpanded(bentukExpanded: MutableState<Boolean>, expanded: Boolean) { bentukExpanded.value = expanded }
private fun getKemasanExpanded(kemasanExpanded: MutableState<Boolean>) = kemasanExpanded.value
private fun setKemasanExpanded(kemasanExpanded: MutableState<Boolean>, expanded: Boolean) { kemasanExpanded.value = expanded }
private fun getTipeExpanded(tipeExpanded: MutableState<Boolean>) = tipeExpanded.value
private fun setTipeExpanded(tipeExpanded: MutableState<Boolean>, expanded: Boolean) { tipeExpanded.value = expanded }

/**
 * This takes a read-only State, so there is no setter. The value can only change through whatever
 * owns the state that was passed in.
 */
private fun getIsWideScreen(isWideScreen: State<Boolean>) = isWideScreen.value

private fun getToastLevel(toastLevel: MutableState<ToastLevel>) = toastLevel.value
/**
 * Unlike most helpers here, this is public, so code in other files can change the toast level.
 */
fun setToastLevel(toastLevel: MutableState<ToastLevel>, level: ToastLevel) { toastLevel.value = level }

private fun getListJenis(listJenis: MutableState<List<JenisModel>>) = listJenis.value
/**
 * The lists are read-only List, so an update must build a new list and pass it here. Readers only
 * see changes that arrive as a new value.
 */
private fun setListJenis(listJenis: MutableState<List<JenisModel>>, list: List<JenisModel>) { listJenis.value = list }
private fun getListLokasi(listLokasi: MutableState<List<LokasiModel>>) = listLokasi.value
private fun setListLokasi(listLokasi: MutableState<List<LokasiModel>>, list: List<LokasiModel>) { listLokasi.value = list }
private fun getListSupplier(listSupplier: MutableState<List<SupplierModel>>) = listSupplier.value
private fun setListSupplier(listSupplier: MutableState<List<SupplierModel>>, list: List<SupplierModel>) { listSupplier.value = list }
fun getListBarang(listBarang: MutableState<List<v_BarangModel>>) = listBarang.value
fun setListBarang(listBarang: MutableState<List<v_BarangModel>>, list: List<v_BarangModel>) { listBarang.value = list }
private fun getFilteredBarang(filteredBarang: MutableState<List<v_BarangModel>>) = filteredBarang.value
fun setFilteredBarang(filteredBarang: MutableState<List<v_BarangModel>>, list: List<v_BarangModel>) { filteredBarang.value = list }
fun getStockMap(stockMap: MutableState<Map<String, List<StockPerLokasi>>>) = stockMap.value
/**
 * The map is keyed by String and typed as a read-only Map. An update replaces the whole map, and
 * any key missing from the new map disappears for readers.
 */
fun setStockMap(stockMap: MutableState<Map<String, List<StockPerLokasi>>>, map: Map<String, List<StockPerLokasi>>) { stockMap.value = map }
fun getFarmasiMap(farmasiMap: MutableState<Map<String, BarangFarmasiEntity>>) = farmasiMap.value
fun setFarmasiMap(farmasiMap: MutableState<Map<String, BarangFarmasiEntity>>, map: Map<String, BarangFarmasiEntity>) { farmasiMap.value = map }

fun getSearchBarangText(searchBarangText: MutableState<String>) = searchBarangText.value
private fun setSearchBarangText(searchBarangText: MutableState<String>, text: String) { searchBarangText.value = text }
private fun getFarmasiKategori(farmasiKategori: MutableState<String>) = farmasiKategori.value
private fun setFarmasiKategori(farmasiKategori: MutableState<String>, text: String) { farmasiKategori.value = text }
private fun getFarmasiBentuk(farmasiBentuk: MutableState<String>) = farmasiBentuk.value
private fun setFarmasiBentuk(farmasiBentuk: MutableState<String>, text: String) { farmasiBentuk.value = text }
private fun getFarmasiIndikasi(farmasiIndikasi: MutableState<String>) = farmasiIndikasi.value
private fun setFarmasiIndikasi(farmasiIndikasi: MutableState<String>, text: String) { farmasiIndikasi.value = text }
private fun getFarmasiKomposisi(farmasiKomposisi: MutableState<String>) = farmasiKomposisi.value
private fun setFarmasiKomposisi(farmasiKomposisi: MutableState<String>, text: String) { farmasiKomposisi.value = text }
private fun getFarmasiDosis(farmasiDosis: MutableState<String>) = farmasiDosis.value
private fun setFarmasiDosis(farmasiDosis: MutableState<String>, text: String) { farmasiDosis.value = text }
private fun getFarmasiAturanPakai(farmasiAturanPakai: MutableState<String>) = farmasiAturanPakai.value
private fun setFarmasiAturanPakai(farmasiAturanPakai: MutableState<String>, text: String) { farmasiAturanPakai.value = text }
private fun getFarmasiNoRegBpom(farmasiNoRegBpom: MutableState<String>) = farmasiNoRegBpom.value
private fun setFarmasiNoRegBpom(farmasiNoRegBpom: MutableState<String>, text: String) { farmasiNoRegBpom.value = text }
private fun getFarmasiHet(farmasiHet: MutableState<String>) = farmasiHet.value
private fun setFarmasiHet(farmasiHet: MutableState<String>, text: String) { farmasiHet.value = text }
private fun getFarmasiKemasan(farmasiKemasan: MutableState<String>) = farmasiKemasan.value
private fun setFarmasiKemasan(farmasiKemasan: MutableState<String>, text: String) { farmasiKemasan.value = text }

fun getBarang(barang: MutableState<BarangModel>) = barang.value
fun setBarang(barang: MutableState<BarangModel>, model: BarangModel) { barang.value = model }
fun getLokasi(lokasi: MutableState<String>) = lokasi.value
private fun setLokasi(lokasi: MutableState<String>, text: String) { lokasi.value = text }
private fun getJenisSearchValue(jenisSearchValue: MutableState<TextFieldValue>) = jenisSearchValue.value
/**
 * TextFieldValue holds the selection and composition as well as the text, and all of them are
 * replaced. A value built from text alone has its selection at TextRange.Zero, which moves the
 * cursor to the start.
 */
private fun setJenisSearchValue(jenisSearchValue: MutableState<TextFieldValue>, value: TextFieldValue) { jenisSearchValue.value = value }
private fun getSupplierSearchValue(supplierSearchValue: MutableState<TextFieldValue>) = supplierSearchValue.value
private fun setSupplierSearchValue(supplierSearchValue: MutableState<TextFieldValue>, value: TextFieldValue) { supplierSearchValue.value = value }
/**
 * doubleValue reads the primitive without boxing.
 */
fun getStokAwal(stokAwal: MutableDoubleState) = stokAwal.doubleValue
/**
 * The setter stores the Double as given. Negative values, NaN and infinities are not rejected
 * here.
 */
fun setStokAwal(stokAwal: MutableDoubleState, value: Double) { stokAwal.doubleValue = value }
fun getBatchNoBatch(batchNoBatch: MutableState<String>) = batchNoBatch.value
