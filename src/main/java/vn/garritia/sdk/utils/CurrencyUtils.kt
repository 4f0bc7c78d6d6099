package vn.garritia.sdk.utils

import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

object CurrencyUtils {
    /**
     * Get currency symbol for a given ISO 4217 currency code.
     * Example: "USD" -> "$"
     */
    fun getSymbol(currencyCode: String, locale: Locale = Locale.US): String {
        return try {
            // Currency.getInstance throws for codes it does not know, which sends control to the
            // fallback.
            val currency = Currency.getInstance(currencyCode)
            currency.getSymbol(locale)
        } catch (_: Exception) {
            // Invalid or unsupported code; return the code itself as a fallback
            currencyCode
        }
    }

    /**
     * Get currency display name for a given ISO 4217 currency code, localized.
     * Example: ("USD", Locale.US) -> "US Dollar"
     */
    fun getDisplayName(currencyCode: String, locale: Locale = Locale.US): String {
        return try {
            Currency.getInstance(currencyCode).getDisplayName(locale)
        } catch (_: Exception) {
            // An unknown code is returned unchanged as its own display name.
            currencyCode
        }
    }

    /**
     * Format an amount using the appropriate currency and locale, e.g. "$12.95".
     */
    fun formatAmount(amount: Double, currencyCode: String, locale: Locale = Locale.US): String {
        return try {
            val currency = Currency.getInstance(currencyCode)
            val nf = NumberFormat.getNumberInstance(locale).apply {
                // Show cents only when needed (e.g., 2.99 vs 2)
                maximumFractionDigits = 2
                // Whole amounts print with no decimals and others with two: 12.0 gives "12", and
                // 12.5 gives "12.50".
                minimumFractionDigits = if (amount % 1.0 == 0.0) 0 else 2
            }
            val numberPart = nf.format(amount)
            // The symbol is always put before the number with no space, whatever the locale's
            // usual placement; "$" + "12.95".
            currency.getSymbol(locale) + numberPart
        } catch (_: Exception) {
            // Generic fallback: code followed by the raw amount
            "$currencyCode $amount"
        }
    }
}
