package vn.garritia.sdk.ui.payment

/**
 * Matching ignores case and "sub_" is checked first, so an id holding both markers is
 * SUBSCRIPTION; any other id is CONSUMABLE.
 */
internal fun returnTypeProduct(productId: String): String {
    return if (productId.lowercase().contains("sub_")) {
        "SUBSCRIPTION"
    } else if (productId.lowercase().contains("ncs_")) {
        "NON_CONSUMABLE"
    } else {
        "CONSUMABLE"
    }
}
