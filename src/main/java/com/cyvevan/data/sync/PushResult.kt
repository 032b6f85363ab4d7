/*
 * Push response: server time plus the idMap and folderIdMap string maps.
 */
package com.cyvevan.data.sync

data class PushResult(
    val serverTime: Long,
    val idMap: Map<String, String>,
    val folderIdMap: Map<String, String>,
)
