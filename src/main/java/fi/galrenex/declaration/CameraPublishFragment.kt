/*
 * Percent-encodes a device token and returns it as a `camera_token=` query pair. The token's UTF-8
 * bytes are walked one at a time: letters, digits and `-._~` are copied as they are, and every
 * other byte becomes `%` followed by two uppercase hex digits.
 */
package fi.galrenex.declaration

import java.nio.charset.StandardCharsets

internal object CameraPublishFragment {
    fun forDeviceToken(token: String): String {
        require(token.isNotBlank())
        val encoded = buildString {
            token.toByteArray(StandardCharsets.UTF_8).forEach { octet ->
                val byte = octet.toInt() and 0xFF
                if (isUnreserved(byte)) {
                    append(byte.toChar())
                } else {
                    append('%')
                    // The high nibble comes first, so a space (0x20) becomes "%20" and "é" (UTF-8
                    // C3 A9) becomes "%C3%A9".
                    append(HEX[byte ushr 4])
                    append(HEX[byte and 0x0F])
                }
            }
        }
        return "camera_token=$encoded"
    }

    private fun isUnreserved(byte: Int): Boolean =
        byte in 'a'.code..'z'.code ||
            byte in 'A'.code..'Z'.code ||
            byte in '0'.code..'9'.code ||
            byte == '-'.code ||
            byte == '.'.code ||
            byte == '_'.code ||
            byte == '~'.code

    private const val HEX = "0123456789ABCDEF"
}
