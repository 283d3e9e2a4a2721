package org.cynovel.model;

/**
 * The SERVER and USER-AGENT value that UDA asks for: "OS/version UPnP/1.0 product/version".
 */
public class ServerClientTokens {

    public String osName;
    public String osVersion = System.getProperty("os.version");
    public String productName = "ControlPoint";
    public String productVersion = "1.0";

    public ServerClientTokens(String osName) {
        this.osName = osName;
    }

    @Override
    public String toString() {
        return osName.replace(' ', '_') + "/" + osVersion + " UPnP/1.0 " + productName.replace(' ', '_') + "/" + productVersion;
    }
}
