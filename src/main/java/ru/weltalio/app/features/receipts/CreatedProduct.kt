package ru.weltalio.app.features.receipts

import org.json.JSONObject

/**
 * Созданный товар, разобранный из JSON. Поля `id`/`product_number`/`display_name` берём
 * из объекта `product`, а при его отсутствии — из корня.
 */
data class CreatedProduct(val id: Int?, val productNumber: String, val displayName: String) {
    companion object {
        fun from(json: JSONObject?): CreatedProduct {
            val product = json?.optJSONObject("product")
            // Only positive ids count. A missing or non-positive product id falls back to the root
            // id, otherwise null.
            val id = product?.optInt("id", 0)?.takeIf { it > 0 }
                ?: json?.optInt("id", 0)?.takeIf { it > 0 }
            // Пустой display_name заменяется на name_freetext.
            val ui = product ?: json
            val pn = ui?.optStringOrEmpty("product_number") ?: ""
            var dn = ui?.optStringOrEmpty("display_name") ?: ""
            if (dn.isEmpty()) dn = ui?.optStringOrEmpty("name_freetext") ?: ""
            return CreatedProduct(id, pn, dn)
        }

        private fun JSONObject?.optStringOrEmpty(key: String): String {
            val obj = this ?: return ""
            // isNull is also true for a missing key, so both give an empty string.
            if (obj.isNull(key)) return ""
            return obj.optString(key)
        }
    }
}
