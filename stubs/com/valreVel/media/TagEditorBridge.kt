// TEMPORARY BRIDGE, not a deliverable: the tag writer is issue [11/16]'s. Until it lands, saving tags
// reports failure, so callers log the error and leave the file untouched. Delete when TagEditor lands.
package com.valreVel.media

class TagEditor {
    fun open(path: String) {}
    fun setRating(rating: Int) {}
    fun save(): Boolean = false
    fun close() {}
}
