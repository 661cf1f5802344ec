/*
 * Holds shared constants: the AppConfig for the web panel, MIME type strings for file choosers,
 * and the lowercase file extensions that LinkHandler treats as downloads.
 */
package com.obreza.mobile.util

import com.obreza.mobile.domain.model.AppConfig

object AppConstants {
    val appConfig = AppConfig(
        "https://panel.serviceportal.example",
        "/login",
        "panel.serviceportal.example"
    )

    const val MIME_PDF = "application/pdf"
    const val MIME_IMAGE = "image/*"
    const val MIME_ALL = "*/*"

    val DOWNLOAD_EXTENSIONS = setOf(
        "pdf", "jpg", "jpeg", "png", "gif", "webp",
        "doc", "docx", "xls", "xlsx", "zip",
    )
}
