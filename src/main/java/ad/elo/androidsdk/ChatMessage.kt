package ad.elo.androidsdk

/** One message of the conversation an ad is chosen for. The role is sent lower-cased. */
data class ChatMessage(
    val role: Role,
    val content: String,
) {
    enum class Role {
        User,

        Assistant,
    }
}
