/*
 * Runs the control point's discovery, control and lifecycle jobs over the network against a live
 * renderer, under Robolectric. Each test gets a fresh UpnpService whose registry listener feeds
 * the added and removed queues and whose router is enabled; tearDown shuts it down. Tests wait on
 * those queues with timeouts to see registry events that arrive from other threads, and action
 * callbacks hand their results back through the volatile field got. The ssdp helper drives the
 * renderer's announcements so byebye and expiry can be timed.
 */
package org.cynovel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cynovel.android.AndroidUpnpServiceImpl;
import org.cynovel.model.NetworkAddress;
import org.cynovel.model.action.ActionInvocation;
import org.cynovel.model.message.UpnpResponse;
import org.cynovel.model.meta.Device;
import org.cynovel.model.meta.RemoteDevice;
import org.cynovel.model.meta.Service;
import org.cynovel.model.types.TypeBase;
import org.cynovel.registry.Registry;
import org.cynovel.support.avtransport.AVTransport;
import org.cynovel.support.model.PositionInfo;
import org.cynovel.support.model.TransportInfo;
import org.cynovel.support.renderingcontrol.RenderingControl;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The control point's jobs inside the network namespace, against the renderer stand-in (stubs/renderer.py).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpnpJobsTest {

    /**
     * Devices the registry reports, in arrival order; a blocking queue lets a test wait for the
     * next event with poll and a timeout.
     */
    private final BlockingQueue<Device> added = new LinkedBlockingQueue<>();
    private final BlockingQueue<Device> removed = new LinkedBlockingQueue<>();
    private UpnpService svc;
    /**
     * The last value written by an action callback. It is volatile because a callback can run on
     * another thread than the test, as with the started GetVolume.
     */
    private volatile Object got;

    /** A registry listener that queues the devices added and removed */
    public static Registry.RegistryListener queueing(BlockingQueue<Device> added, BlockingQueue<Device> removed) {
        // UpnpRulesTest also uses this listener, passing its own queues.
        return new Registry.RegistryListener() {
            @Override
            public void deviceAdded(Device device) {
                added.add(device);
            }

            @Override
            public void deviceRemoved(Device device) {
                removed.add(device);
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        svc = new UpnpService(RuntimeEnvironment.getApplication(), "Test", "1.0");
        // The listener is registered before the router is enabled, so events from the first search
        // reach the queues.
        svc.registry.addListener(queueing(added, removed));
        svc.router.enable();
    }

    @After
    public void tearDown() {
        svc.shutdown();
    }

    private Device discover() throws InterruptedException {
        svc.search(1, 2, 200, null);
        // Waits up to 10 s for the first device added; null means nothing answered the search.
        Device dev = added.poll(10, TimeUnit.SECONDS);
        assertNotNull("renderer not discovered", dev);
        return dev;
    }

    /**
     * The stand-in's test hook: byebye, silent, or alive (announce again).
     */
    private static void ssdp(Device dev, String hook) throws Exception {
        // The hook path is absolute, so it replaces any path in the device's base URL and resolves
        // at the renderer's root.
        HttpURLConnection c = (HttpURLConnection) new URL(((RemoteDevice) dev).baseURL, "/ssdp/" + hook).openConnection();
        assertEquals(200, c.getResponseCode());
        c.disconnect();
    }

    private static int status(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // The finally releases the connection even when getResponseCode throws.
        try {
            return c.getResponseCode();
        } finally {
            c.disconnect();
        }
    }

    @Test
    public void discoveryAddsTheRendererOnceAndRemovesItOnByebyeExpiryAndScheduledRemoval() throws Exception {
        Device dev = discover();
        assertEquals("urn:schemas-upnp-org:device:MediaRenderer:1", dev.type.toString());
        assertEquals("Test Renderer", dev.details.friendlyName);
        // The icon URI is resolved against the device's base before it is fetched.
        assertEquals(200, status(((RemoteDevice) dev).normalizeURI(dev.icons[0].uri).toString()));
        Service rc = dev.findService(new TypeBase.ServiceType("RenderingControl"));
        // The renderer's Volume range tops out at 100; the refused SetVolume of 150 further down
        // relies on this.
        assertEquals(100, rc.getStateVariable("Volume").type.allowedValueRange.maximum);
        assertNotNull(dev.findService(new TypeBase.ServiceType("AVTransport")).getAction("SetAVTransportURI"));
        // join waits for this second search to finish before the 2 s wait checks that the known
        // device is not added again.
        svc.search(1, 2, 200, null).join();
        assertNull("added twice", added.poll(2, TimeUnit.SECONDS));
        try {
            ssdp(dev, "byebye");
            // A byebye removes the very same Device instance.
            assertSame(dev, removed.poll(5, TimeUnit.SECONDS));
            ssdp(dev, "alive?max-age=4");
            // Re-announcing adds a device with the same UDN again, this time with a 4 s max-age.
            assertEquals(dev.identity.udn, added.poll(5, TimeUnit.SECONDS).identity.udn);
            ssdp(dev, "silent");
            // After silent the renderer stops announcing. The device must survive the first second
            // and be gone within the next nine, which leaves room for the 4 s max-age to lapse.
            assertNull("removed before its max-age", removed.poll(1, TimeUnit.SECONDS));
            assertNotNull("not expired", removed.poll(9, TimeUnit.SECONDS));
            ssdp(dev, "alive?max-age=1800");
            assertNotNull(added.poll(5, TimeUnit.SECONDS));
            // The scheduled removal takes the device away within 6 s even though its max-age is
            // 1800.
            svc.registry.scheduleRemoteDeviceRemoval(1);
            assertNotNull("not removed as scheduled", removed.poll(6, TimeUnit.SECONDS));
        } finally {
            // Leaves the renderer announced with a long max-age for the tests that follow, even
            // when an assertion above failed.
            ssdp(dev, "alive?max-age=1800");
        }
    }

    private void ok(ActionInvocation action) {
        // Runs the action on this thread and fails with the failure's text if one was set.
        action.run();
        assertNull(String.valueOf(action.getFailure()), action.getFailure());
    }

    private TransportInfo.TransportState state(Service avt) {
        // received stores the state in got, which is read once ok returns.
        ok(new AVTransport.GetTransportInfo(svc, avt, 0) {
            @Override
            protected void received(TransportInfo ti) {
                got = ti.currentTransportState;
            }
        });
        return (TransportInfo.TransportState) got;
    }

    private PositionInfo position(Service avt) {
        ok(new AVTransport.GetPositionInfo(svc, avt, 0) {
            @Override
            protected void received(PositionInfo pi) {
                got = pi;
            }
        });
        return (PositionInfo) got;
    }

    @Test
    public void controlActionsReachTheRenderersStateAndARefusedOneReachesFailure() throws Exception {
        Device dev = discover();
        Service avt = dev.findService(new TypeBase.ServiceType("AVTransport"));
        Service rc = dev.findService(new TypeBase.ServiceType("RenderingControl"));
        // a 4 s track for the stand-in, which plays 16000 bytes a second
        HttpServer media = new HttpServer(0) {
            @Override
            protected Input openInput(String method, String path, long rangeBeg, HttpHeaders headers, InputStream postData) {
                // Serves 64000 zero bytes whatever the path or range. At 16000 bytes a second that
                // is the 4 s track.
                return new Input(new ByteArrayInputStream(new byte[64000])) {
                    @Override
                    protected long getFileSize() {
                        return 64000;
                    }
                };
            }
        };
        media.startListenThread();
        try {
            // The URL uses the router's own network address so that the renderer can reach this
            // media server.
            String url = "http://" + svc.router.getNetworkAddress().getHostAddress() + ":" + media.getPort() + "/track.mp3";
            ok(new AVTransport.SetAVTransportURI(svc, avt, 0, url, null) {
                @Override
                protected void success() {
                }
            });
            // Setting the URI alone leaves the transport STOPPED until Play.
            assertEquals(TransportInfo.TransportState.STOPPED, state(avt));
            ok(new AVTransport.Play(svc, avt, 0) {
                @Override
                protected void success() {
                }
            });
            assertEquals(TransportInfo.TransportState.PLAYING, state(avt));
            // After 1.2 s of play the elapsed time must lie in [1000, 3000) ms, and the duration
            // must be 64000 / 16000 = 4 s.
            Thread.sleep(1200);
            PositionInfo pi = position(avt);
            assertEquals(4000, pi.getTrackDuration());
            assertTrue(pi.getTrackElapsed() >= 1000 && pi.getTrackElapsed() < 3000);
            ok(new AVTransport.Seek(svc, avt, 0, 3000) {
                @Override
                protected void success() {
                }
            });
            // Seeking to 3000 ms makes the next position read exactly 3000.
            assertEquals(3000, position(avt).getTrackElapsed());
            ok(new AVTransport.Stop(svc, avt, 0));
            assertEquals(TransportInfo.TransportState.STOPPED, state(avt));
        } finally {
            media.close();
        }

        ok(new RenderingControl.SetVolume(svc, rc, 0, 30));
        final CountDownLatch done = new CountDownLatch(1);
        // Unlike the other actions, this invocation is started rather than run, so the latch waits
        // up to 10 s for received before got is read.
        new RenderingControl.GetVolume(svc, rc, 0) {
            @Override
            public void received(int volume) {
                got = volume;
                done.countDown();
            }
        }.start();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        assertEquals(30, got);
        ok(new RenderingControl.SetMute(svc, rc, 0, true) {
            @Override
            protected void success() {
            }
        });
        ok(new RenderingControl.GetMute(svc, rc, 0) {
            @Override
            public void received(boolean mute) {
                got = mute;
            }
        });
        assertEquals(true, got);

        // 150 is above the Volume maximum of 100, so the renderer refuses it; failure is
        // overridden to record the HTTP status and the error text.
        RenderingControl.SetVolume refused = new RenderingControl.SetVolume(svc, rc, 0, 150) {
            @Override
            protected void failure(UpnpResponse response, String err) {
                got = response.statusCode + " " + err;
            }
        };
        refused.run();
        // The refusal shows up as UPnP error code 601 on the invocation and as status 500 in the
        // failure callback.
        assertEquals(601, refused.getFailure().errorCode);
        assertTrue(String.valueOf(got), ((String) got).startsWith("500 Error: Argument Value Out of Range"));
    }

    @Test
    public void httpServerAnswersAtTheNamespacePathOnly() throws Exception {
        NetworkAddress a = svc.router.getActiveNetworkAddress();
        String base = "http://" + a.address.getHostAddress() + ":" + a.port;
        // A path outside the service's namespace gets 404.
        assertEquals(404, status(base + "/other/dev/x/desc"));
        // handled by the UPnP handlers; this control point serves no local device there
        assertEquals(501, status(base + "/upnp/dev/x/desc"));
    }

    @Test
    public void boundServiceHandsOutItsEnabledUpnpServiceAndShutsItDownOnDestroy() {
        ServiceController<AndroidUpnpServiceImpl> c = Robolectric.buildService(AndroidUpnpServiceImpl.class).create();
        // onBind returns a binder whose get hands out the UpnpService, already enabled by create.
        UpnpService s = ((AndroidUpnpServiceImpl.AndroidUpnpService) c.get().onBind(new Intent())).get();
        assertTrue(s.router.isEnabled());
        // Destroying the Android service disables the router of that same UpnpService.
        c.destroy();
        assertFalse(s.router.isEnabled());
    }

    @Test
    public void aChangeOfNetworkTypeRestartsTheRouterAndSearches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        UpnpService.ConnectivityBroadcastReceiver receiver = svc.new ConnectivityBroadcastReceiver(app);
        receiver.register();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcasts are delivered on the main looper, so it is idled before checking; with no
        // change of network, nothing is added within 3 s.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("searched without a change", added.poll(3, TimeUnit.SECONDS));
        // Makes the active network a connected Wi-Fi one, a change of type from before the
        // broadcast.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(svc.router.isEnabled());
        assertNotNull("no search after the change", added.poll(10, TimeUnit.SECONDS));
        receiver.unregister();
    }
}
