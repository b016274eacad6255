package geometry

// Offsets and sizes are two floats packed in a Long, x in the high bits; int sizes are two ints.
object Geometry {
    /**
     * The y bits are masked, so a negative y's sign extension can't overwrite x.
     */
    fun offset(x: Float, y: Float): Long = (x.toRawBits().toLong() shl 32) or (y.toRawBits().toLong() and 0xFFFFFFFFL)

    fun intSize(width: Int, height: Int): Long = (width.toLong() shl 32) or (height.toLong() and 0xFFFFFFFFL)

    /**
     * For example, intSize(100, 40) becomes the float pair (100f, 40f).
     */
    fun toSize(intSize: Long): Long = offset((intSize shr 32).toInt().toFloat(), intSize.toInt().toFloat())

    /**
     * Size (100, 40) at offset (6, 15) gives Rect(6, 15, 106, 55).
     */
    fun rect(offset: Long, size: Long): Rect = Rect(0f, 0f, x(size), y(size)).translate(offset)

    fun x(packed: Long): Float = Float.fromBits((packed shr 32).toInt())

    fun y(packed: Long): Float = Float.fromBits(packed.toInt())
}

data class Rect(val left: Float, val top: Float, val right: Float, val bottom: Float) {
    fun translate(offset: Long): Rect {
        val x = Geometry.x(offset)
        val y = Geometry.y(offset)
        return Rect(left + x, top + y, right + x, bottom + y)
    }
}
