// Stand-in for the jcifs client (jcifs.smb): resolves a host name to its address.
package jcifs.smb;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class UniAddress {
    private final InetAddress address;

    private UniAddress(InetAddress address) {
        this.address = address;
    }

    public static UniAddress getByName(String hostname, boolean possibleNTDomainOrWorkgroup) throws UnknownHostException {
        return new UniAddress(InetAddress.getByName(hostname));
    }

    public String getHostAddress() {
        return address.getHostAddress();
    }
}
