/*
 * Drives Browse and Search against the ContentDirectory of a renderer found on the test network.
 * It checks that the parsed DIDL content and the raw XML reach the callbacks, and that bad DIDL
 * reaches failure instead. Each test gets a fresh UpnpService and the discovered service in setUp,
 * and tearDown shuts the service down. The Browse subclass and the search helper store what they
 * receive in didl, xml and failure. The tests read these right after run(), so they expect run()
 * to deliver its callback before it returns.
 */
package org.cynovel.support.contentdirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.cynovel.UpnpJobsTest;
import org.cynovel.UpnpService;
import org.cynovel.model.message.UpnpResponse;
import org.cynovel.model.meta.Device;
import org.cynovel.model.meta.Service;
import org.cynovel.model.types.TypeBase;
import org.cynovel.model.types.UnsignedVariableInteger.UnsignedIntegerFourBytes;
import org.cynovel.support.contentdirectory.ContentDirectoryCallbacks.DlnaBrowse.BrowseFlag;
import org.cynovel.support.model.DIDLContainer;
import org.cynovel.support.model.DIDLItem;
import org.cynovel.support.model.Res;
import org.cynovel.support.model.SortCriterion;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Browse and Search on the ContentDirectory of the renderer stand-in (stubs/renderer.py over src/test/resources/media),
 * inside the network namespace.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ContentDirectoryJobsTest {

    private UpnpService svc;
    private Service cds;
    /**
     * Set by whichever callback ran last; JUnit makes a new instance for each test, so every test
     * starts with all of them null.
     */
    private DIDLParser.DIDLContent didl;
    private String xml, failure;

    /**
     * The stand-in's service of the given type, found by a search.
     */
    public static Service discover(UpnpService svc, TypeBase.ServiceType type) throws Exception {
        // Devices that the registry reports as added land here, and the first one to arrive is
        // taken as the renderer.
        final BlockingQueue<Device> added = new LinkedBlockingQueue<>();
        svc.registry.addListener(UpnpJobsTest.queueing(added, new LinkedBlockingQueue<>()));
        // The listener is in place before the router is enabled and the search is sent, so a reply
        // that arrives at once is still queued.
        svc.router.enable();
        svc.search(1, 2, 200, null);
        // Waits at most ten seconds; a null means nothing answered, and the assertion below fails
        // the test with a message.
        Device dev = added.poll(10, TimeUnit.SECONDS);
        assertNotNull("renderer not discovered", dev);
        return dev.findService(type);
    }

    @Before
    public void setUp() throws Exception {
        // A new service for each test, shut down in tearDown, so no registry state carries over
        // between tests.
        svc = new UpnpService(RuntimeEnvironment.getApplication(), "Test", "1.0");
        cds = discover(svc, new TypeBase.ServiceType("ContentDirectory"));
    }

    @After
    public void tearDown() {
        svc.shutdown();
    }

    /**
     * Browses the discovered service with the filter "*", starting index 0 and count -1; received
     * and failure write the shared fields.
     */
    class Browse extends ContentDirectoryCallbacks.DlnaBrowse {
        Browse(String id, BrowseFlag flag, SortCriterion... orderBy) {
            super(svc, cds, id, flag, "*", 0, -1, orderBy);
        }

        @Override
        protected void received(DIDLParser.DIDLContent d, String result) {
            didl = d;
            xml = result;
        }

        @Override
        protected void failure(UpnpResponse response, String msg) {
            failure = msg;
        }
    }

    /**
     * Searches from the root object "0"; only received is overridden, so this helper never sets
     * failure.
     */
    private void search(String criteria) {
        new ContentDirectoryCallbacks.DlnaSearch(svc, cds, "0", criteria) {
            @Override
            protected void received(DIDLParser.DIDLContent d, String result) {
                didl = d;
                xml = result;
            }
        }.run();
    }

    @Test
    public void browseReachesReceivedWithTheMetadataOrTheDirectChildren() {
        // METADATA returns the root object itself, as one container with no items and a childCount
        // of 2.
        new Browse("0", BrowseFlag.METADATA).run();
        assertEquals(0, didl.items.size());
        DIDLContainer root = didl.containers.get(0);
        assertEquals("media", root.title);
        assertEquals("object.container", root.clazz.value);
        assertEquals(2, root.childCount);

        new Browse("0", BrowseFlag.DIRECT_CHILDREN).run();
        DIDLContainer album = didl.containers.get(0);
        assertEquals("Album", album.title);
        assertEquals("object.container.storageFolder", album.clazz.value);
        DIDLItem intro = didl.items.get(0);
        assertEquals("Intro", intro.title);
        assertEquals("object.item.audioItem.musicTrack", intro.clazz.value);
        // The expected duration comes from the file size: a 32000-byte file gives 32000 * 1000 /
        // 16000 = 2000 ms, with 1 ms of tolerance for the integer division.
        Res res = intro.resources.get(0);
        assertEquals("http-get:*:audio/mpeg:*", res.protocolInfo.toString());
        // the stand-in plays 16000 bytes a second
        assertEquals(new File("src/test/resources/media/Intro.mp3").length() * 1000 / 16000, res.getDuration(), 1);
        assertTrue(xml, xml.contains("<dc:title>Intro</dc:title>"));

        // Sorting by dc:title with false puts "Second Song" before "First Song", so false gives
        // descending order here.
        new Browse(album.id, BrowseFlag.DIRECT_CHILDREN, new SortCriterion(false, "dc:title")).run();
        assertEquals("Second Song", didl.items.get(0).title);
        assertEquals("First Song", didl.items.get(1).title);
        // Checked once after all three browses, so a failure in any of them is caught.
        assertNull(failure);
    }

    @Test
    public void searchReachesReceivedWithTheMatchesAndAnEmptyResultWithEmptyContent() {
        // Both tracks with "Song" in their title match the lowercase "song", so the contains test
        // ignores case here.
        search("upnp:class derivedfrom \"object.item.audioItem\" and dc:title contains \"song\"");
        assertEquals(0, didl.containers.size());
        assertEquals(2, didl.items.size());
        assertEquals("First Song", didl.items.get(0).title);
        assertEquals("audio/mpeg", didl.items.get(1).resources.get(0).protocolInfo.contentFormat);
        assertTrue(xml, xml.startsWith("<DIDL-Lite"));

        // A search with no matches still reaches received, with non-null, empty lists.
        search("dc:title = \"No such song\"");
        assertTrue(didl.containers.isEmpty() && didl.items.isEmpty());
    }

    @Test
    public void malformedDidlReachesFailure() {
        // This browse is never run; its outputs are filled in by hand and success() is called
        // directly, so only the local parsing is exercised.
        Browse browse = new Browse("0", BrowseFlag.METADATA);
        // The bare & in "R&B" makes this XML invalid; the three counts are set to valid values so
        // that the Result is the only bad output.
        browse.setOutput("Result", "<DIDL-Lite><item id=\"1\"><title>R&B</title></item></DIDL-Lite>");
        for (String count : new String[]{"NumberReturned", "TotalMatches", "UpdateID"})
            browse.setOutput(count, new UnsignedIntegerFourBytes(1));
        browse.success();
        // didl stays null because received is not called when parsing fails.
        assertNull(didl);
        assertTrue(failure, failure.contains("Can't parse DIDL XML response"));
    }
}
