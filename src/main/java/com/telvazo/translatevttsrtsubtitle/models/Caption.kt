/*
 * Holds one cue's id, text and start and end times.
 */
package com.telvazo.translatevttsrtsubtitle.models

class Caption(ids:Int,text: String,stime:String,etime:String) {

    var ids= ids
    var text=text
    var stime = stime
    var etime = etime
}
