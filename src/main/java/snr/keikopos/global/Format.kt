/*
 * Formats numbers Indonesian style, using '.' for thousands and ',' for decimals with half-up
 * rounding, for fixed or up-to-two decimals. It also gives a plain parseable form and a helper
 * that capitalises each word.
 */
package snr.keikopos.global

import java.math.BigDecimal
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols

// Indonesian style: '.' groups thousands, ',' marks decimals.
private fun idFormat(pattern: String) = DecimalFormat(pattern, DecimalFormatSymbols().apply {
    groupingSeparator = '.'
    decimalSeparator = ','
}).apply { roundingMode = RoundingMode.HALF_UP }

/**
 * Fixed number of decimals: `formatDecimal(1234.5, 2)` gives "1.234,50". With 0 decimals, half-up
 * rounding gives "1.235".
 */
fun formatDecimal(value: Double, decimals: Int): String =
    idFormat(if (decimals > 0) "#,##0." + "0".repeat(decimals) else "#,##0").format(value)

// Up to two decimals; a whole number shows none.
fun formatThousandSeparator(value: Double): String = idFormat("#,##0.##").format(value)

// Plain, parseable text (the HET field reads it back with toDoubleOrNull): 12000.0 -> "12000", 12.5 -> "12.5".
fun formatNumber(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()

/**
 * Splits on single spaces, lowercases each word and capitalises its first character. Repeated
 * spaces survive as empty words, so "bAJU  anak" becomes "Baju  Anak".
 */
fun String.toProperCase(): String =
    split(" ").joinToString(" ") { word -> word.lowercase().replaceFirstChar { it.titlecase() } }
