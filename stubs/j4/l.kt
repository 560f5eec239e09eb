// Stand-in for Guava's LongMath (outside code, not served): saturated multiplication.
package j4

object l {
    /** a * b, or Long.MAX_VALUE / Long.MIN_VALUE when the product overflows. */
    fun K(a: Long, b: Long): Long =
        try { Math.multiplyExact(a, b) } catch (e: ArithmeticException) { if ((a xor b) < 0) Long.MIN_VALUE else Long.MAX_VALUE }
}
