// Stand-in for the TUN device, which Robolectric does not give: there, VpnService.Builder's
// address calls reach libcore methods the JVM lacks, and establish() returns null. This shadow
// (named in robolectric.properties) keeps the builder's calls and hands back a real descriptor,
// one end of a pipe, so that XrayVpnService runs as on a phone. No packet moves through it.
package com.elsatia.vpn.host

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var builder: VpnService.Builder

    /**
     * Addresses, routes and DNS servers are neither kept nor checked here, whereas Android's
     * builder throws IllegalArgumentException for an invalid one.
     */
    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = builder

    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}
