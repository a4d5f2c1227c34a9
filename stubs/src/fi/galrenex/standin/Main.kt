// Plain stand-in for the competition server and the venue relay: its start. Arguments: the HTTPS
// port, the relay port (0 = any free one) and a file to write the printed links into.
package fi.galrenex.standin

import java.io.File

fun main(args: Array<String>) {
    val standIn = StandIn().start(args.getOrNull(0)?.toInt() ?: 0, args.getOrNull(1)?.toInt() ?: 0)
    val lines = listOf(
        "Kilpailupalvelimen korvike: ${standIn.backend} (varmenteen SHA-256 ${standIn.pin})",
        "Relay ja yllapitokutsut (/stub/...): ${standIn.relayUrl}",
    ) + standIn.links.map { (name, link) -> "$name: ${link()}" }
    lines.forEach(::println)
    args.getOrNull(2)?.let { File(it).writeText(lines.joinToString("\n", postfix = "\n")) }
    Thread.currentThread().join()
}
