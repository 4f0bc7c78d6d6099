/*
 * Pairs a success handler that receives a ConfigResponse with an error handler that receives a
 * Throwable.
 */
package vn.garritia.sdk.helpers

import vn.garritia.sdk.data.model.ConfigResponse

interface ConfigCallback {
    fun onSuccess(response: ConfigResponse)
    fun onError(error: Throwable)
}
