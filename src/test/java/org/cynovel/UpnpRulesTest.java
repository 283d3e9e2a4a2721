/*
 * Tests the rules beneath the control point's jobs: parsing and writing SSDP and HTTP headers, and
 * sending a GET whose response headers arrive late. They also bind device and service descriptors
 * to model objects and generate them back, read and write SOAP bodies and faults, and check when
 * the registry expires remote devices. The tests share one UpnpService, built in setUp, whose
 * shouldParseDevice rejects device types in the x-vendor namespace. Most tests bind the fixed
 * DESCRIPTION and SCPD; getVolume builds a GetVolume invocation from both, and response wraps a
 * body in a SOAP envelope for the response reader.
 */
package org.cynovel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cynovel.binding.xml.UDA10ServiceDescriptorBinder;
import org.cynovel.model.action.ActionInvocation;
import org.cynovel.model.message.HttpRequestMessage;
import org.cynovel.model.message.HttpResponseMessage;
import org.cynovel.model.message.UpnpHeaders;
import org.cynovel.model.message.UpnpRequest;
import org.cynovel.model.meta.Action;
import org.cynovel.model.meta.Device;
import org.cynovel.model.meta.DeviceIdentity;
import org.cynovel.model.meta.RemoteDevice;
import org.cynovel.model.meta.RemoteService;
import org.cynovel.model.meta.StateVariable;
import org.cynovel.model.types.TypeBase;
import org.cynovel.model.types.UDN;
import org.cynovel.model.types.UnsignedVariableInteger;
import org.cynovel.support.model.PositionInfo;
import org.cynovel.transport.spi.SOAPActionProcessor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules that the control point's jobs rest on: headers, descriptors, SOAP, expiry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpnpRulesTest {

    /**
     * A root MediaRenderer:2 with one RenderingControl service and two embedded devices, of which
     * the x-vendor Screen is to be skipped. It starts with a newline before the XML declaration
     * and has a bare & in its friendly name, which the binder is expected to read as written.
     * URLBase differs from the descriptor's URL, and the service mixes relative and absolute URLs,
     * so resolution against the base can be checked.
     */
    private static final String DESCRIPTION = "\n<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
            + "<URLBase>http://base:8080/dev/</URLBase><device>"
            + "<deviceType>urn:schemas-upnp-org:device:MediaRenderer:2</deviceType><friendlyName>Tom & Jerry</friendlyName>"
            + "<manufacturer>M</manufacturer><modelName>R</modelName><UDN>uuid:root</UDN>"
            + "<iconList><icon><mimetype>image/png</mimetype><width>48</width><height>48</height><depth>24</depth>"
            + "<url>icon.png</url></icon></iconList><serviceList><service>"
            + "<serviceType>urn:schemas-upnp-org:service:RenderingControl:1</serviceType>"
            + "<serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId><SCPDURL>/rc.xml</SCPDURL>"
            + "<controlURL>ctl/rc</controlURL><eventSubURL>/evt/rc</eventSubURL></service></serviceList>"
            + "<deviceList><device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType>"
            + "<friendlyName>S</friendlyName><UDN>uuid:embedded</UDN></device>"
            + "<device><deviceType>urn:x-vendor:device:Screen:1</deviceType><UDN>uuid:skipped</UDN></device>"
            + "</deviceList></device></root>";

    /**
     * The RenderingControl SCPD: GetVolume takes two in and two out arguments. Volume is ui2 from
     * 0 to 60 in steps of 2 and sends no events, Mute has no sendEvents attribute, and Channel
     * allows only Master.
     */
    private static final String SCPD = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\">"
            + "<actionList><action><name>GetVolume</name><argumentList>"
            + "<argument><name>InstanceID</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_InstanceID</relatedStateVariable></argument>"
            + "<argument><name>Channel</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_Channel</relatedStateVariable></argument>"
            + "<argument><name>CurrentVolume</name><direction>out</direction><relatedStateVariable>Volume</relatedStateVariable></argument>"
            + "<argument><name>CurrentMute</name><direction>out</direction><relatedStateVariable>Mute</relatedStateVariable></argument>"
            + "</argumentList></action></actionList><serviceStateTable>"
            + "<stateVariable sendEvents=\"no\"><name>Volume</name><dataType>ui2</dataType>"
            + "<allowedValueRange><minimum>0</minimum><maximum>60</maximum><step>2</step></allowedValueRange></stateVariable>"
            + "<stateVariable><name>Mute</name><dataType>boolean</dataType></stateVariable>"
            + "<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_InstanceID</name><dataType>ui4</dataType></stateVariable>"
            + "<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_Channel</name><dataType>string</dataType>"
            + "<allowedValueList><allowedValue>Master</allowedValue></allowedValueList></stateVariable>"
            + "</serviceStateTable></scpd>";

    private UpnpService svc;

    @Before
    public void setUp() {
        // a service that parses renderers only, as the app's does
        svc = new UpnpService(RuntimeEnvironment.getApplication(), "Test", "1.0") {
            @Override
            public boolean shouldParseDevice(TypeBase.DeviceType type) {
                // Device types in the x-vendor namespace, such as urn:x-vendor:device:Screen:1,
                // are not parsed.
                return !type.namespace.equals("x-vendor");
            }
        };
    }

    @After
    public void tearDown() {
        svc.shutdown();
    }

    @Test
    public void headersAreReadByTheirForm() throws Exception {
        // Names match whatever their case, and the blank line ends the block, so the header after
        // it is never read. A LOCATION that is no URL is dropped rather than kept as text.
        UpnpHeaders h = new UpnpHeaders(new ByteArrayInputStream(("usn: uuid:a-1::upnp:rootdevice\r\n"
                + "Cache-Control: no-cache=\"Ext\", max-age = 900\r\nST: ssdp:all\r\nMAN: \"ssdp:discover\"\r\n"
                + "NT: urn:schemas-upnp-org:service:AVTransport:1\r\nLOCATION: not a url\r\n\r\nignored: x\r\n").getBytes()));
        // A USN of uuid:a-1::upnp:rootdevice becomes a root-device header whose value is the UDN
        // a-1, so asking for it as a plain UDN header gives null.
        assertEquals("a-1", ((UDN) h.getFirstHeader(UpnpHeader.Type.USN).getValue()).getIdentifierString());
        assertTrue(h.getFirstHeader(UpnpHeader.Type.USN) instanceof UpnpHeader.USNRootDeviceHeader);
        assertNull(h.getFirstHeader(UpnpHeader.Type.USN, UpnpHeader.UDNHeader.class));
        // Cache-Control yields its max-age of 900 despite the no-cache part before it and the
        // spaces around the equals sign.
        assertEquals(900, (int) h.getFirstHeader(UpnpHeader.Type.MAX_AGE, UpnpHeader.MaxAgeHeader.class).getValue());
        assertTrue(h.getFirstHeader(UpnpHeader.Type.ST) instanceof UpnpHeader.STAllHeader);
        assertEquals("ssdp:discover", h.getFirstHeader(UpnpHeader.Type.MAN).getValue());
        assertEquals(new TypeBase.ServiceType("AVTransport"), h.getFirstHeader(UpnpHeader.Type.NT).getValue());
        assertNull(h.getFirstHeader(UpnpHeader.Type.LOCATION));
        assertNull(h.getFirstHeader("ignored"));

        // Each USN form picks its own header class and writes back exactly the text it came from.
        String[][] usns = {{"uuid:a-1", "UDNHeader"},
                {"uuid:a-1::urn:schemas-upnp-org:device:MediaRenderer:1", "DeviceUSNHeader"},
                {"uuid:a-1::urn:schemas-upnp-org:service:RenderingControl:2", "ServiceUSNHeader"}};
        for (String[] usn : usns) {
            UpnpHeader<?> header = UpnpHeader.newInstance(UpnpHeader.Type.USN, usn[0]);
            assertEquals(usn[1], header.getClass().getSimpleName());
            assertEquals(usn[0], header.getString());
        }
        assertEquals("a-1", ((UpnpHeader.NamedServiceType) UpnpHeader.newInstance(UpnpHeader.Type.USN, usns[2][0])
                .getValue()).udn.getIdentifierString());
        // Without the uuid: prefix no USN form matches, and newInstance gives null.
        assertNull(UpnpHeader.newInstance(UpnpHeader.Type.USN, "a-1::upnp:rootdevice"));
        // ST admits the all header but not a root-device USN header.
        assertTrue(UpnpHeader.Type.ST.isValidHeaderType(UpnpHeader.STAllHeader.class));
        assertFalse(UpnpHeader.Type.ST.isValidHeaderType(UpnpHeader.USNRootDeviceHeader.class));

        UpnpHeaders out = new UpnpHeaders(true);
        // A name added as text is written in its usual case, so content-TYPE comes out as
        // Content-Type.
        out.add("content-TYPE", "text/xml; charset=\"utf-8\"");
        // A timeout of Integer.MAX_VALUE seconds is written as Second-infinite.
        out.add(UpnpHeader.Type.TIMEOUT, new UpnpHeader.TimeoutHeader(Integer.MAX_VALUE));
        assertEquals("Content-Type: text/xml; charset=\"utf-8\"\r\nTimeout: Second-infinite\r\n", out.toString());
        // The charset is read from Content-Type without its quotes.
        assertEquals("utf-8", out.getContentTypeCharset());
    }

    @Test
    public void requestsKeepTheirEncodingAndReadHeadersThatComeLate() throws Exception {
        try (ServerSocket ss = new ServerSocket(0)) {
            BlockingQueue<String> requestLines = new LinkedBlockingQueue<>();
            // A one-shot server that records the request line and sends the status line, then
            // waits 200 ms before sending the headers and a chunked body of one five-byte chunk.
            // Any exception goes into the queue, so the assertion below shows it.
            new Thread(() -> {
                try (Socket s = ss.accept()) {
                    requestLines.add(new BufferedReader(new InputStreamReader(s.getInputStream())).readLine());
                    OutputStream os = s.getOutputStream();
                    os.write("HTTP/1.1 200 OK\r\n".getBytes());
                    os.flush();
                    Thread.sleep(200);
                    os.write("Content-Type: text/plain\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n".getBytes());
                } catch (Exception e) {
                    requestLines.add(e.toString());
                }
            }).start();
            // The path and query keep their percent escapes as written, %20 and %26 included, on
            // the request line.
            HttpResponseMessage resp = new HttpRequestMessage(UpnpRequest.Method.GET,
                    new URL("http://127.0.0.1:" + ss.getLocalPort() + "/a%20b?q=x%26y")).send(null);
            assertEquals("GET /a%20b?q=x%26y HTTP/1.1", requestLines.poll(5, TimeUnit.SECONDS));
            // The body is still read across the late headers and de-chunked.
            assertEquals("hello", resp.getBodyString());
        }
    }

    @Test
    public void descriptorsBindToDevicesAndServicesAndBack() throws Exception {
        DeviceIdentity id = new DeviceIdentity(UDN.valueOf("uuid:root"), 1800);
        // The descriptor URL is on host:80, but URLBase takes over for resolving relative URLs.
        RemoteDevice dev = svc.deviceDescriptorBinderUDA10.describe(svc, id, new URL("http://host:80/desc.xml"), null, DESCRIPTION);
        assertEquals("Tom & Jerry", dev.details.friendlyName);
        // The version-2 device type is matched by a type built from the name MediaRenderer alone.
        assertTrue(dev.type.implementsVersion(new TypeBase.ServiceType("MediaRenderer")));
        assertEquals(new URL("http://base:8080/dev/icon.png"), dev.normalizeURI(dev.icons[0].uri));
        RemoteService rc = (RemoteService) dev.services[0];
        // The relative controlURL ctl/rc joins the base to give /dev/ctl/rc.
        assertEquals(new URL("http://base:8080/dev/ctl/rc"), rc.getDevice().normalizeURI(rc.controlURI));
        // Only the MediaServer is kept; shouldParseDevice drops the x-vendor Screen.
        assertEquals(1, dev.embeddedDevices.length);
        assertFalse(dev.embeddedDevices[0].isRoot());
        assertEquals("embedded", dev.findEmbeddedDevices().get(0).identity.udn.getIdentifierString());
        // When the root itself has the x-vendor type, describe returns null instead of a device.
        assertNull("shouldParseDevice is not asked", svc.deviceDescriptorBinderUDA10.describe(svc, id, null, null,
                DESCRIPTION.replace("schemas-upnp-org:device:MediaRenderer:2", "x-vendor:device:Screen:1")));
        try {
            // An embedded device with an empty UDN fails validation.
            svc.deviceDescriptorBinderUDA10.describe(svc, id, null, null, DESCRIPTION.replace("<UDN>uuid:embedded", "<UDN>"));
            fail("an embedded device without UDN");
        } catch (Utils.ValidationException expected) {
        }

        RemoteService described = svc.serviceDescriptorBinderUDA10.describe(rc, SCPD);
        // Describing the service from its SCPD keeps the control URI object of the service it was
        // given.
        assertSame(rc.controlURI, described.controlURI);
        Action getVolume = described.getAction("GetVolume");
        // getArguments(false) gives the in arguments and getArguments(true) the out ones, in
        // descriptor order.
        assertEquals(2, getVolume.getArguments(false).size());
        assertEquals("CurrentVolume", getVolume.getArguments(true).get(0).name);
        StateVariable volume = described.getStateVariable("Volume");
        assertFalse(volume.sendEvents);
        // Mute, which has no sendEvents attribute, sends events by default.
        assertTrue(described.getStateVariable("Mute").sendEvents);
        assertEquals(60, volume.type.allowedValueRange.maximum);
        assertEquals(2, volume.type.allowedValueRange.step);
        assertArrayEquals(new String[]{"Master"}, described.getStateVariable("A_ARG_TYPE_Channel").type.allowedValues);
        try {
            // A range bound that is no number fails validation.
            svc.serviceDescriptorBinderUDA10.describe(rc, SCPD.replace("<maximum>60", "<maximum>sixty"));
            fail("a range that is no number");
        } catch (Utils.ValidationException expected) {
        }

        // and back: what is written reads as the same device and service
        RemoteDevice again = svc.deviceDescriptorBinderUDA10.describe(svc, id, new URL("http://h/"), null,
                svc.deviceDescriptorBinderUDA10.generate(dev.newDevice(dev.type, dev.details, dev.icons,
                        new RemoteService[]{described}, dev.embeddedDevices), svc.namespace));
        assertEquals(dev.type, again.type);
        assertEquals("Tom & Jerry", again.details.friendlyName);
        RemoteService againRc = (RemoteService) again.services[0];
        // Generated control URLs are rewritten to the namespace path built from the device's UDN
        // and the service id, here root and RenderingControl.
        assertEquals("/upnp/dev/root/svc/RenderingControl/action", againRc.getDevice().normalizeURI(againRc.controlURI).getPath());
        assertEquals("embedded", again.embeddedDevices[0].identity.udn.getIdentifierString());
        RemoteService reread = svc.serviceDescriptorBinderUDA10.describe(rc, UDA10ServiceDescriptorBinder.generate(described));
        assertEquals(60, reread.getStateVariable("Volume").type.allowedValueRange.maximum);
        // The regenerated SCPD still has all four arguments, in and out.
        assertEquals(4, reread.getAction("GetVolume").arguments.length);
    }

    /**
     * Builds a GetVolume invocation on the RenderingControl service described from both fixed
     * descriptors; success does nothing, since the tests inspect the invocation itself.
     */
    private ActionInvocation getVolume() throws Exception {
        RemoteDevice dev = svc.deviceDescriptorBinderUDA10.describe(svc, new DeviceIdentity(UDN.valueOf("uuid:root"), 1800),
                new URL("http://host/"), null, DESCRIPTION);
        RemoteService rc = svc.serviceDescriptorBinderUDA10.describe((RemoteService) dev.services[0], SCPD);
        dev.newDevice(dev.type, dev.details, null, new RemoteService[]{rc}, null);
        return new ActionInvocation(svc, rc, "GetVolume") {
            @Override
            protected void success() {
            }
        };
    }

    /**
     * Wraps the given body in a SOAP envelope so readResponseBody can parse it like a reply.
     */
    private static HttpResponseMessage response(String body) {
        HttpResponseMessage r = new HttpResponseMessage();
        r.setBody("<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + body + "</s:Body></s:Envelope>");
        return r;
    }

    @Test
    public void soapCarriesTypedArgumentsAndFaults() throws Exception {
        ActionInvocation inv = getVolume();
        inv.setInput("InstanceID", new UnsignedVariableInteger.UnsignedIntegerFourBytes(0));
        inv.setInput("Channel", "<Master>");
        // An input the action does not declare is left out of the request.
        inv.setInput("Unknown", "dropped");
        String request = SOAPActionProcessor.writeRequestBody(inv);
        // The action element is qualified with the service type, and the angle brackets in the
        // Channel value are escaped.
        assertTrue(request, request.contains("<u:GetVolume xmlns:u=\"urn:schemas-upnp-org:service:RenderingControl:1\">"
                + "<InstanceID>0</InstanceID><Channel>&lt;Master&gt;</Channel></u:GetVolume>"));
        // as a server reads it
        assertEquals("<Master>", SOAPActionProcessor.readRequestBody(request, inv.action)[1].value);

        // The response element's namespace urn:x is accepted although it is not the service type,
        // and the spaces around 42 are trimmed before it is typed as ui2.
        SOAPActionProcessor.readResponseBody(response("<u:GetVolumeResponse xmlns:u=\"urn:x\">"
                + "<CurrentVolume> 42 </CurrentVolume><CurrentMute>true</CurrentMute></u:GetVolumeResponse>"), inv);
        assertEquals(new UnsignedVariableInteger.UnsignedIntegerTwoBytes(42), inv.getOutputValue("CurrentVolume"));
        assertEquals("42", inv.getOutputString("CurrentVolume"));
        assertEquals(Boolean.TRUE, inv.getOutputValue("CurrentMute"));
        assertNull(inv.getFailure());
        // Both bodies are refused: the first lacks CurrentMute, and the second gives 70000, above
        // the ui2 limit of 65535.
        for (String bad : new String[]{"<CurrentVolume>42</CurrentVolume>", "<CurrentVolume>70000</CurrentVolume><CurrentMute>1</CurrentMute>"})
            try {
                SOAPActionProcessor.readResponseBody(response("<u:GetVolumeResponse>" + bad + "</u:GetVolumeResponse>"), inv);
                fail(bad);
            } catch (Utils.UnsupportedDataException expected) {
            }

        HttpResponseMessage fault = new HttpResponseMessage();
        // A failure set on the invocation is written as a SOAP fault, and a fresh client
        // invocation reads it back with code 718 and the message, angle brackets kept.
        inv.setFailure(new Utils.ActionException(718, "Invalid <InstanceID>"));
        SOAPActionProcessor.writeResponseBody(fault, null, inv, null);
        ActionInvocation client = getVolume();
        SOAPActionProcessor.readResponseBody(fault, client);
        assertEquals(718, client.getFailure().errorCode);
        assertEquals("Invalid <InstanceID>", client.getFailure().getMessage());

        // 1:02:03.5 is 3600000 + 120000 + 3000 + 500 = 3723500 ms; an elapsed time of
        // NOT_IMPLEMENTED gives -1.
        assertEquals(3723500, new PositionInfo("1:02:03.5", "NOT_IMPLEMENTED").getTrackDuration());
        assertEquals(-1, new PositionInfo("1:02:03.5", "NOT_IMPLEMENTED").getTrackElapsed());
    }

    @Test
    public void remoteDevicesExpireAfterTheirMaxAgeWhileMaintenanceIsEnabled() throws Exception {
        BlockingQueue<Device> added = new LinkedBlockingQueue<>(), removed = new LinkedBlockingQueue<>();
        svc.registry.addListener(UpnpJobsTest.queueing(added, removed));
        // A max-age of 1 s, so the device is stale by the end of the 1.5 s sleep.
        DeviceIdentity id = new DeviceIdentity(UDN.valueOf("uuid:root"), 1);
        RemoteDevice dev = svc.deviceDescriptorBinderUDA10.describe(svc, id, new URL("http://host/"), null, DESCRIPTION);
        // Maintenance is turned off before adding, so no expiry can run until it is enabled again.
        svc.registry.disableMaintenance();
        svc.registry.addRemoteDevice(dev);
        // A second device with the same UDN raises no second added event, and the first instance
        // is the one reported.
        svc.registry.addRemoteDevice(svc.deviceDescriptorBinderUDA10.describe(svc, id, new URL("http://host/"), null, DESCRIPTION));
        assertSame(dev, added.poll());
        assertNull("added twice", added.poll());
        Thread.sleep(1500);
        // Past its max-age, the device still survives a full maintenance interval and half a
        // second more while maintenance is off.
        assertNull("removed while maintenance is off", removed.poll(UpnpService.getRegistryMaintenanceIntervalMillis() + 500, TimeUnit.MILLISECONDS));
        svc.registry.enableMaintenance();
        // Once maintenance is back on, the same instance is removed within an interval plus a
        // second.
        assertSame(dev, removed.poll(UpnpService.getRegistryMaintenanceIntervalMillis() + 1000, TimeUnit.MILLISECONDS));
        // update on an identity that is no longer registered returns false.
        assertFalse(svc.registry.update(id));

        svc.registry.addRemoteDevice(dev);
        // Calling update every 500 ms, eight times over 4 s, renews the 1 s max-age each time, so
        // the device never expires.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(500);
            assertTrue("expired although announced again", svc.registry.update(id));
        }
    }
}
