package com.gallabex.muban.page3

/**
 * Gson fills these by JSON key, so renaming a property breaks parsing.
 */
data class YourDataType(
    val 页面网址: String,
    val 字段: String // 这个字段将包含图片 URL 和其他 HTML 信息
)
