/*
 * One own replay clip: its download URL, title, MIME type and owning ids.
 */
package fi.galrenex.declaration

data class OwnReplay(
    val id: String,
    val url: String,
    val title: String,
    val mime: String,
    val competitionId: String,
    val athleteId: String,
    val mediaContextId: String,
)
