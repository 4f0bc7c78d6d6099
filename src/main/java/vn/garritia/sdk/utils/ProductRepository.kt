/*
 * Declares a suspending lookup returning Product entries for given ids.
 */
package vn.garritia.sdk.utils

import vn.garritia.sdk.data.model.Product

interface ProductRepository {
    suspend fun getProducts(productIds: List<String>): List<Product>
}
