/*
 * Robolectric shadow of VpnService.Builder, enabled through VpnTest's @Config, so OvpnVpnService
 * can build its tunnel on the host JVM. The three String overloads turn their text into an
 * InetAddress and call the builder's own InetAddress overloads through the real object. establish
 * returns one end of a pipe instead of a tunnel device.
 */
package com.zaltatec.mobileclient;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * What the host lacks of VpnService.Builder: its String overloads call libcore's
 * InetAddress.parseNumericAddress, which OpenJDK lacks, and establish() has no tunnel device to
 * open. The String forms go to the InetAddress ones, and establish gives a pipe's descriptor.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /**
     * Robolectric injects the builder being shadowed; calls on it reach the InetAddress overloads,
     * which this shadow leaves alone, so nothing recurses.
     */
    @RealObject VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws UnknownHostException {
        // getByName parses a numeric address without a lookup, while a host name would go to DNS.
        return real.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws UnknownHostException {
        return real.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws UnknownHostException {
        return real.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // createPipe returns the read side at index 0 and the write side at index 1.
        return ParcelFileDescriptor.createPipe()[0];
    }
}
