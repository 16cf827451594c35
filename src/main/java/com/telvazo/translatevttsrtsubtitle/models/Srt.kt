/*
 * Holds a subtitle file's name, path and preformatted size text.
 */
package com.telvazo.translatevttsrtsubtitle.models

class Srt(name: String, path: String, size: String) {
    var name = name
    var path = path
    var size = size

}
