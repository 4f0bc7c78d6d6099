package vn.garritia.sdk.data.model

/**
 * A Play Store product as BillingProductRepository reads it; price is in currency units, not
 * micros.
 */
data class Product(
    val id: String, val title: String, val description: String, val price: Double,
    val currency: String
)
