/*
 * Content-type function that returns null for every message, whatever it holds.
 */
package ru.weltalio.app.features.team

object TeamChatNullContentType : Function1<TeamMessage, String?> {

    override fun invoke(message: TeamMessage): String? {
        return null
    }
}
