package org.cynovel.binding.xml;

import java.net.URL;

import org.cynovel.UpnpService;
import org.cynovel.Utils;
import org.cynovel.model.meta.DeviceIdentity;
import org.cynovel.model.meta.RemoteDevice;

/**
 * Reads device descriptions that devices get wrong in common ways: text before the XML declaration
 * (or a byte order mark), and an ampersand that is not escaped.
 */
public class RecoveringUDA10DeviceDescriptorBinder extends UDA10DeviceDescriptorBinder {

    @Override
    public RemoteDevice describe(UpnpService upnpService, DeviceIdentity identity, URL descriptorURL,
                                 byte[] interfaceMacAddress, String xml)
            throws Utils.DescriptorBindingException, Utils.ValidationException {
        try {
            return super.describe(upnpService, identity, descriptorURL, interfaceMacAddress, xml);
        } catch (Utils.DescriptorBindingException ex) {
            int start = xml.indexOf('<');
            String fixed = (start > 0 ? xml.substring(start) : xml)
                    .replaceAll("&(?!(amp|lt|gt|quot|apos|#\\d+|#x[0-9a-fA-F]+);)", "&amp;");
            if (fixed.equals(xml)) throw ex;
            return super.describe(upnpService, identity, descriptorURL, interfaceMacAddress, fixed);
        }
    }
}
