/*
 * Holds four immutable strings; as a data class, its equality, hashing and copy work field by
 * field.
 */
package com.gallabex.guqin.page3

data class ItemData(
    val 标题: String,
    val 标题链接: String,
    val 图片: String,
    val 内容: String
)
