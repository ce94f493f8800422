/*
 * Wraps a Moshi-decoded reply whose con array becomes a ProductInfoObject list.
 */
package com.zendavel.afotalk.data.source.remote.models.feedback

import com.squareup.moshi.Json

data class ProductInfoResponse(
    @Json(name = "col_num") var colNum: String,
    @Json(name = "con") var productList: List<ProductInfoObject>
)
