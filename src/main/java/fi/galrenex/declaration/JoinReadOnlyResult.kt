/*
 * Checks a server JSON response for a read-only declaration view and turns the subject's own
 * result into Finnish text. Failed checks throw IllegalArgumentException from require, and missing
 * required keys throw JSONException. The response must match the given sport, competition and
 * subject, carry the declaration role, and have the declarations, official and relay capabilities
 * set to false. With no athlete object it returns a not-yet-published message. Otherwise it lists
 * the club, hometown, category, result, rank, status, each attempt and the competition phase.
 */
package fi.galrenex.declaration

import org.json.JSONException
import org.json.JSONObject

internal object JoinReadOnlyResult {
    @Throws(JSONException::class)
    fun render(
        json: JSONObject,
        subjectId: String,
        competitionId: String,
        sport: String
    ): String {
        // Only accept a read-only declaration view bound to this subject and competition
        require(json.get("read_only") == true && json.getString("sport") == sport)
        require(json.getJSONObject("competition").getString("id") == competitionId)
        val device = json.getJSONObject("device")
        require(
            device.getString("subject_id") == subjectId &&
                device.getString("role") == "declaration"
        )
        val capabilities = json.getJSONObject("capabilities")
        listOf("declarations", "official", "relay").forEach {
            // get throws when a key is absent, and the comparison passes only for a JSON boolean
            // false, so a string "false" also fails.
            require(capabilities.get(it) == false)
        }
        val athlete = json.optJSONObject("athlete")
            ?: return "Omaa tulosta ei ole viela julkaistu."
        // A published result must still belong to the same subject the device is bound to.
        require(athlete.getString("athlete_id") == subjectId) {
            "Tuloksen henkilokytkenta vaihtui"
        }
        val discipline = json.getJSONObject("competition").getString("discipline")
        // The discipline decides the units used below: kg for max, repetitions for reps.
        require(discipline in setOf("max", "reps"))
        return buildString {
            append(athlete.getString("name"))
            (athlete.opt("club") as? String)?.trim()
                ?.takeIf { it.isNotEmpty() }
                ?.let { append("\nSeura: ").append(it) }
            // optString yields an empty string when hometown is absent, so the label still
            // appears.
            append("\nPaikkakunta: ").append(athlete.optString("hometown"))
            athlete.optJSONObject("category")?.let { category ->
                append("\nSarja: ")
                // Blank parts are dropped: gender "M", empty age class and weight class "93" give
                // "M / 93".
                append(
                    listOf("gender", "age_class", "weight_class")
                        .map(category::optString)
                        .filter(String::isNotBlank)
                        .joinToString(" / ")
                )
            }
            append("\n\nOma tulos: ")
            // isNull is true both for a missing key and for JSON null.
            if (athlete.isNull("result")) {
                append("Ei tulosta")
            } else {
                append(athlete.get("result")).append(if (discipline == "max") " kg" else " toistoa")
            }
            append("\nSijoitus: ").append(if (athlete.isNull("rank")) "-" else athlete.get("rank"))
            append("\nTila: ").append(
                when (athlete.optString("status")) {
                    "result" -> "Tulos kirjattu"
                    "pending" -> "Odottaa"
                    "no_result" -> "Ei tulosta"
                    "withdrawn" -> "Keskeyttanyt"
                    else -> "-"
                }
            )
            val attempts = athlete.optJSONArray("attempts")
            // Attempts are shown numbered from 1 in array order.
            if (attempts != null) for (idx in 0 until attempts.length()) {
                val attempt = attempts.getJSONObject(idx)
                append("\n\nYritys ").append(idx + 1).append(": ")
                append(attempt.optString("load")).append(" kg / ")
                append(
                    when (attempt.optString("verdict")) {
                        "good" -> "Hyvaksytty"
                        "bad" -> "Hylatty"
                        "pass" -> "Väliin / ei aloitettu"
                        else -> "Odottaa"
                    }
                )
                // Accepted reps are shown only in the reps discipline and only when present and
                // non-null.
                if (discipline == "reps" && !attempt.isNull("accepted_reps")) {
                    append(" / ").append(attempt.get("accepted_reps")).append(" toistoa")
                }
            }
            append("\n\nKilpailuvaihe: ")
            // Any phase other than the four known values, including a missing one, shows as
            // unknown.
            append(
                when (json.getJSONObject("competition").optString("phase")) {
                    "ready" -> "Valmis aloitettavaksi"
                    "live" -> "Käynnissä"
                    "empty" -> "Valmistelu"
                    "complete" -> "Päättynyt"
                    else -> "Ei tiedossa"
                }
            )
        }
    }
}
