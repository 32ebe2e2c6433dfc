package com.teltavo.ble.coolmotor.entity

import android.net.Uri

/**
 * A track: device audio has a file url, bundled tracks a resource uri.
 */
class MusicEntity private constructor(
    val title: String?, val url: String?, val uri: Uri?, val author: String?,
    val duration: Int, val albumId: Int
) {
    constructor(title: String?, url: String?, author: String?, duration: Int, albumId: Int)
            : this(title, url, null, author, duration, albumId)

    constructor(title: String?, uri: Uri?, author: String?, duration: Int, albumId: Int)
            : this(title, null, uri, author, duration, albumId)

    constructor(title: String?) : this(title, null, null, null, 0, 0)
}
