// The label printer device is stood in by a plain file: jobs are appended to the path of -Dkeikopos.printer.
package snr.keikopos.hardware

import java.io.File
import java.util.Locale

/**
 * Physical label dimensions in millimetres; `label` is the text the print dialog shows.
 */
enum class LabelSize(val label: String, val widthMm: Int, val heightMm: Int) {
    SMALL("33 x 15 mm", 33, 15),
    MEDIUM("50 x 25 mm", 50, 25),
    LARGE("58 x 40 mm", 58, 40)
}

/** Sends label jobs (TSPL text, 203 dpi) to the label printer's device file. */
class BarcodeLabelPrinter(
    private val devicePath: String = System.getProperty("keikopos.printer")
        ?: File(System.getProperty("user.home"), ".keikopos/label-printer.out").path
) {
    fun printLabelsFromBarang(kode: String, nama: String, harga: Double, showPrice: Boolean, labelSize: LabelSize) =
        printLabelsFromBarangList(listOf(Triple(kode, nama, harga)), showPrice, labelSize)

    /**
     * Builds all labels into one job string and appends it to the device path, creating parent
     * folders first. Earlier jobs are kept, because writes go to the end of the file.
     */
    fun printLabelsFromBarangList(items: List<Triple<String, String, Double>>, showPrice: Boolean, labelSize: LabelSize) {
        val job = items.joinToString("") { (kode, nama, harga) -> label(kode, nama, harga, showPrice, labelSize) }
        val device = File(devicePath)
        device.absoluteFile.parentFile?.mkdirs()
        device.appendText(job)
    }

    private fun label(kode: String, nama: String, harga: Double, showPrice: Boolean, size: LabelSize): String {
        val dots = 8 // dots per mm
        // Vertical step in dots, one fifth of the label height. For MEDIUM: 25 × 8 / 5 = 40, so
        // the barcode starts at y = 40 and is 80 dots tall, and the price sits at y = 160 on a
        // 200-dot label.
        val line = size.heightMm * dots / 5
        // Wraps an argument in double quotes and replaces any embedded quote with an escape
        // sequence, so it cannot end the argument early.
        fun text(s: String) = "\"" + s.replace("\"", "\\[\"]") + "\""
        return buildString {
            append("SIZE ${size.widthMm} mm, ${size.heightMm} mm\r\nGAP 2 mm, 0 mm\r\nCLS\r\n")
            // The name is cut to half the label width in characters, for example 25 characters on
            // MEDIUM.
            append("TEXT 8,4,\"2\",0,1,1,${text(nama.take(size.widthMm / 2))}\r\n")
            append("BARCODE 8,${line},\"128\",${line * 2},1,0,2,2,${text(kode)}\r\n")
            // The price is grouped in the id-ID locale with no decimals. For example, 12500.0
            // prints as "Rp12.500".
            if (showPrice) append("TEXT 8,${line * 4},\"2\",0,1,1,${text("Rp" + "%,.0f".format(Locale.forLanguageTag("id-ID"), harga))}\r\n")
            append("PRINT 1,1\r\n")
        }
    }
}
