/*
 * Decides whether a host may use cleartext traffic. It accepts localhost,
 * `.local`/`.lan`/`.home.arpa` names and bare single-label names. Any other host is parsed as an
 * IPv4 dotted quad and checked against private, loopback, link-local and carrier-grade NAT ranges.
 * If that fails and the host contains a colon, it is checked as an IPv6 loopback, unique-local or
 * link-local address.
 */
package fi.galrenex.declaration

import java.net.Inet6Address
import java.net.InetAddress
import java.util.Locale

internal object CleartextHostPolicy {
    /**
     * Whether cleartext traffic is permitted for the given host: loopback,
     * local-network names and private, link-local or loopback addresses.
     */
    fun isAllowed(rawHost: String): Boolean {
        // Brackets are stripped so a URL-style literal such as "[fe80::1]" reaches the IPv6
        // branch.
        val host = rawHost.trim().trim('[', ']').lowercase(Locale.ROOT)
        return when {
            host == "localhost" -> true
            host.endsWith(".local") ||
                host.endsWith(".lan") ||
                host.endsWith(".home.arpa") -> true
            // A name like "printer" passes, while an all-digit label like "12345" falls through to
            // the IP checks.
            host.matches(SINGLE_LABEL) && host.all(Char::isDigit).not() -> true
            else -> isPrivateOrLoopbackIp(host)
        }
    }

    private fun isPrivateOrLoopbackIp(host: String): Boolean {
        val ipv4 = parseIpv4(host)
        if (ipv4 != null) {
            return when {
                ipv4[0] == 10 -> true
                ipv4[0] == 172 && ipv4[1] in 16..31 -> true
                ipv4[0] == 192 && ipv4[1] == 168 -> true
                ipv4[0] == 127 -> true
                ipv4[0] == 169 && ipv4[1] == 254 -> true
                ipv4[0] == 100 && ipv4[1] in 64..127 -> true // carrier-grade NAT
                else -> false
            }
        }
        return when {
            host.contains(':') -> runCatching {
                // The zone suffix after '%' is dropped before parsing. Any parse exception ends in
                // false through getOrDefault.
                val address = InetAddress.getByName(host.substringBefore('%').replace("%25", ""))
                if (address !is Inet6Address) return@runCatching false
                val bytes = address.address
                when {
                    address.isLoopbackAddress -> true
                    // The first byte FC or FD is the fc00::/7 unique-local range.
                    bytes[0] == 0xFC.toByte() || bytes[0] == 0xFD.toByte() -> true
                    // This is fe80::/10: the first byte is FE and the top two bits of the second
                    // byte are 10.
                    bytes[0] == 0xFE.toByte() && (bytes[1].toInt() and 0xC0) == 0x80 -> true
                    else -> false
                }
            }.getOrDefault(false)
            else -> false
        }
    }

    private fun parseIpv4(host: String): IntArray? {
        val parts = host.split('.')
        if (parts.size != 4) return null
        return parts.map { part ->
            if (part.isEmpty() || (part.length > 1 && part.startsWith('0'))) return null
            val value = part.toIntOrNull() ?: return null
            if (value !in 0..255) return null
            value
        }.toIntArray()
    }

    private val SINGLE_LABEL = Regex("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?")
}
