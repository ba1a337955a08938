/*
 * Pairs an IPv4 address with a prefix length derived from a dotted netmask, and provides the
 * parsing helpers that addRoute in OvpnVpnService also uses.
 */
package com.zaltatec.mobileclient.vpnservice;

class CidrAddress {
    String address;
    int prefix;

    public CidrAddress(String address, String mask) {
        this.address = address;
        this.prefix = prefixLength(mask);
    }


    static long ipToLong(String addrString) {
        long addr = 0L;
        String[] parts = addrString.split("\\.");
        // The first octet is parsed as a long, so 255 << 24 stays positive instead of overflowing
        // an int.
        addr += Long.parseLong(parts[0]) << 24;
        addr += Integer.parseInt(parts[1]) << 16;
        addr += Integer.parseInt(parts[2]) << 8;
        addr += Integer.parseInt(parts[3]);
        return addr;
    }

    // Counts the trailing zero bits of the mask; a non-contiguous mask yields 32
    static int prefixLength(String maskString) {
        long mask = ipToLong(maskString);
        int zeroBits = 0;

        for (mask += 0x100000000L; (mask & 1L) == 0L; mask >>= 1) {
            zeroBits++;
        }

        return mask != 0x1FFFFFFFFL >> zeroBits ? 32 : 32 - zeroBits;
    }

    public String toString() {
        return this.address + "/" + this.prefix;
    }
}
