package com.obreza.mobile.fcm

import android.net.Uri
import com.obreza.mobile.util.AppConstants
import com.obreza.mobile.util.DomainValidator

/**
 * The orders page is /orders on the portal's allowed host, and every page under it (/orders/...).
 */
object OrdersPageDetector {

    private const val ORDERS_PATH = "/orders"

    fun isOrdersPage(url: String): Boolean {
        if (!DomainValidator.isAllowedUrl(url, AppConstants.appConfig.allowedHost)) return false
        val path = Uri.parse(url).path?.trimEnd('/') ?: return false
        return path == ORDERS_PATH || path.startsWith("$ORDERS_PATH/")
    }
}
