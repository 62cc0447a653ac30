/*
 * Fixed set of tunnel states; only Connected carries data, its remaining seconds.
 */
package com.elsatia.vpn.service

sealed class VpnState {
    data object Disconnected : VpnState()
    data object Connecting : VpnState()
    data class Connected(val remainingSeconds: Long) : VpnState()
    data object Disconnecting : VpnState()
    data object Expired : VpnState()
}
