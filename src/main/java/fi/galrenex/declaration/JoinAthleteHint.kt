package fi.galrenex.declaration

import java.util.Calendar
import org.json.JSONObject

/**
 * Athlete display metadata. Values are validated on construction: a non-blank
 * name, a plausible birth year, at most 120 characters per field and no
 * control, format, surrogate, private-use or unassigned code points.
 */
data class JoinAthleteHint(
    val name: String,
    val birthYear: Int,
    val club: String = "",
    val hometown: String = "",
) {
    init {
        require(name.isNotBlank())
        // The upper bound is read from the device clock on each construction, so the current
        // calendar year is accepted.
        require(birthYear in 1900..Calendar.getInstance().get(Calendar.YEAR))
        listOf(name, club, hometown).forEach { value ->
            require(value.length <= 120)
            // Character.getType returns a Byte; converting to Int lets the set be compared with
            // its Int result.
            val blockedCategories = setOf(
                Character.CONTROL.toInt(),
                Character.FORMAT.toInt(),
                Character.SURROGATE.toInt(),
                Character.PRIVATE_USE.toInt(),
                Character.UNASSIGNED.toInt(),
            )
            var index = 0
            // Walks by code point so a valid surrogate pair is checked as one supplementary
            // character; only an unpaired surrogate reports SURROGATE.
            while (index < value.length) {
                val codePoint = value.codePointAt(index)
                require(Character.getType(codePoint) !in blockedCategories)
                index += Character.charCount(codePoint)
            }
        }
    }

    fun json(): JSONObject = JSONObject()
        .put("name", name)
        .put("birth_year", birthYear)
        .apply {
            // Empty club or hometown is omitted from the JSON rather than written as "".
            if (club.isNotEmpty()) put("club", club)
            if (hometown.isNotEmpty()) put("hometown", hometown)
        }
}
