/*
 * turn group i of the bytes into a five-digit code string
 */
package net.evtenia.call

internal class SafetyCodeGroup(private val b: ByteArray) : (Int) -> CharSequence {
    /**
     * bytes i*3 to i*3+2 make a 24-bit number, kept mod 100000 and zero-padded, e.g. bytes 0,0,7
     * give "00007"
     */
    override fun invoke(i: Int): CharSequence = ((((b[i * 3].toInt() and 0xff) shl 16) or ((b[i * 3 + 1].toInt() and 0xff) shl 8) or (b[i * 3 + 2].toInt() and 0xff)) % 100000).toString().padStart(5, '0')
}
