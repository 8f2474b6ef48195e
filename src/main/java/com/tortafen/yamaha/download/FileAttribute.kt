/*
 * Holds a mutable progress value alongside the downloaded and total sizes.
 */
package com.tortafen.yamaha.download

data class FileAttribute(
    var progress: Int,
    var downloadSize: Long,
    var totalSize: Long,
)
