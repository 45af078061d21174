/*
 * Binds one call to the record player as a no-argument action that toggles that call's recording
 * playback.
 */
package ru.weltalio.app.features.crm

internal class CallToggleAction(
    private val recordPlayer: CallRecordPlayer,
    private val call: CrmCall,
) : () -> Unit {
    override fun invoke() = toggleCall()

    private fun toggleCall() {
        recordPlayer.toggle(call.id)
    }
}
