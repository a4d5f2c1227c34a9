package fi.galrenex.declaration

import com.google.zxing.EncodeHintType
import com.google.zxing.oned.Code128Writer

object JoinBarcode {
    const val QUIET_ZONE: Int = 10

    /**
     * Encodes a 16-digit code as Code 128C modules, padded with a quiet zone
     * of [QUIET_ZONE] empty modules on both sides.
     */
    fun modules(code: String): BooleanArray {
        // Exactly 16 digits, an even count, so code set C packs them into 8 symbol pairs.
        require(Regex("[0-9]{16}").matches(code))
        val encoded = Code128Writer().encode(
            code,
            mapOf(EncodeHintType.FORCE_CODE_SET to "C"),
        )
        // Quiet zone on both sides: a 100-module symbol becomes 120 modules.
        val modules = BooleanArray(encoded.size + QUIET_ZONE * 2)
        encoded.copyInto(modules, destinationOffset = QUIET_ZONE)
        return modules
    }
}
