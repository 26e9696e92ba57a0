/*
 * Picks the production cards' wording from a company's tipe usaha. Only APOTEK and TEXTILE differ;
 * any other value, including null, gets the BOM wording.
 */
package snr.keikopos.feature.produksi

/** Words of the production cards for a company's type of business: [bom] titles the BOM card, [rekanan] describes the Rekanan card. */
data class ProductionLabels(val bom: String, val rekanan: String) {
    companion object {
        fun get(tipeUsaha: String?): ProductionLabels = when (tipeUsaha) {
            "APOTEK" -> ProductionLabels("Racikan", "peracik obat")
            "TEXTILE" -> ProductionLabels("Pola Produksi", "penjahit / maklon")
            else -> ProductionLabels("BOM", "rekanan produksi")
        }
    }
}
