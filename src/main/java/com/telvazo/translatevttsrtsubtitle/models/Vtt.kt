/*
 * getSubtitle fills it with a file's name, absolute path and readable size.
 */
package com.telvazo.translatevttsrtsubtitle.models

class Vtt(name: String, path: String, size: String) {
    var name = name
    var path = path
    var size = size
}
