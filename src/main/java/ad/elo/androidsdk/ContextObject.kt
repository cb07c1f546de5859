package ad.elo.androidsdk

/** Extra context about the conversation, such as a product the user is looking at. */
data class ContextObject(
    val type: String,
    val description: String,
)
