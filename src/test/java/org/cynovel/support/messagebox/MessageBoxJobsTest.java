/*
 * Adds three kinds of message to the MessageBox service of a renderer found on the test network,
 * reads back what the renderer holds, then removes one message by its id. Discovery reuses
 * ContentDirectoryJobsTest.discover. The service is shut down in a finally block because this
 * class has no tearDown. held() fetches the renderer's list of stored messages over HTTP, and ok()
 * runs an action and fails the test on any failure it records.
 */
package org.cynovel.support.messagebox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.cynovel.UpnpService;
import org.cynovel.model.action.ActionInvocation;
import org.cynovel.model.meta.RemoteService;
import org.cynovel.model.meta.Service;
import org.cynovel.model.types.TypeBase;
import org.cynovel.support.contentdirectory.ContentDirectoryJobsTest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AddMessage and RemoveMessage on the MessageBox of the renderer stand-in, inside the network namespace.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MessageBoxJobsTest {

    /**
     * The messages that the stand-in holds, by id (its test hook).
     */
    private static Map<String, String> held(Service box) throws Exception {
        // The messages path is resolved against the device's base URL and parsed as XML. Each
        // Message element gives an id attribute and its text, and a later element with the same id
        // replaces an earlier one in the map.
        Map<String, String> held = new HashMap<>();
        NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new URL(((RemoteService) box).getDevice().baseURL, "/messagebox/messages").openStream())
                .getElementsByTagName("Message");
        for (int i = 0; i < list.getLength(); i++)
            held.put(((Element) list.item(i)).getAttribute("id"), list.item(i).getTextContent());
        return held;
    }

    /**
     * The failure itself is the assertion message, so a failed action shows why it failed.
     */
    private static void ok(ActionInvocation action) {
        action.run();
        assertNull(String.valueOf(action.getFailure()), action.getFailure());
    }

    @Test
    public void addedMessagesReachTheRendererWithTheirOwnContentAndRemoveMessageRemovesById() throws Exception {
        UpnpService svc = new UpnpService(RuntimeEnvironment.getApplication(), "Test", "1.0");
        try {
            Service box = ContentDirectoryJobsTest.discover(svc, new TypeBase.ServiceType("samsung.com", "MessageBox", 1));
            // The same receiver goes into all three messages.
            Message.NumberName me = new Message.NumberName("12345678", "Receiver");
            Message sms = new Message.MessageSMS(new Message.DateTime("2010-05-04", "01:02:03"), me,
                    new Message.NumberName("11111", "Sender"), "Hello World!!!");
            Message call = new Message.MessageIncomingCall(me, new Message.NumberName("555", "Ann"));
            Message reminder = new Message.MessageScheduleReminder(new Message.DateTime("2010-05-05", "09:00:00"), me,
                    "R&D <review>", new Message.DateTime("2010-05-05", "10:00:00"), "Room 1", "Bring notes");
            // Each add is checked at once, so a failing message stops the test before the rest are
            // sent.
            for (Message m : new Message[]{sms, call, reminder})
                ok(new Message.AddMessage(svc, box, m));

            // getTextContent removes one level of escaping, yet the texts still hold &lt; and
            // &gt;, so the renderer stores the message markup in escaped form.
            Map<String, String> held = held(box);
            // the payload of the first commit's sample SMS
            assertEquals("&lt;Category&gt;SMS&lt;/Category&gt;\n&lt;DisplayType&gt;Maximum&lt;/DisplayType&gt;\n"
                    + "&lt;ReceiveTime&gt;\n&lt;Date&gt;2010-05-04&lt;/Date&gt;\n&lt;Time&gt;01:02:03&lt;/Time&gt;\n"
                    + "&lt;/ReceiveTime&gt;\n&lt;Receiver&gt;\n&lt;Number&gt;12345678&lt;/Number&gt;\n"
                    + "&lt;Name&gt;Receiver&lt;/Name&gt;\n&lt;/Receiver&gt;\n&lt;Sender&gt;\n&lt;Number&gt;11111&lt;/Number&gt;\n"
                    + "&lt;Name&gt;Sender&lt;/Name&gt;\n&lt;/Sender&gt;\n&lt;Body&gt;Hello World!!!&lt;/Body&gt;",
                    held.get(Integer.toString(sms.id)));
            String c = held.get(Integer.toString(call.id));
            assertTrue(c, c.startsWith("&lt;Category&gt;Incoming Call&lt;/Category&gt;"));
            assertTrue(c, c.contains("&lt;Caller&gt;\n&lt;Number&gt;555&lt;/Number&gt;\n&lt;Name&gt;Ann&lt;/Name&gt;"));
            String r = held.get(Integer.toString(reminder.id));
            assertTrue(r, r.startsWith("&lt;Category&gt;Schedule Reminder&lt;/Category&gt;"));
            // The subject R&D <review> is escaped one level deeper than the surrounding tags: its
            // & becomes &amp;amp; and its < becomes &amp;lt;.
            assertTrue(r, r.contains("&lt;Subject&gt;R&amp;amp;D &amp;lt;review&amp;gt;&lt;/Subject&gt;\n&lt;EndTime&gt;\n"
                    + "&lt;Date&gt;2010-05-05&lt;/Date&gt;\n&lt;Time&gt;10:00:00&lt;/Time&gt;"));

            // success() is overridden with an empty body, so only getFailure, checked by ok(), and
            // the list read afterwards decide the outcome.
            ok(new Message.RemoveMessage(svc, box, call) {
                @Override
                protected void success() {
                }
            });
            held = held(box);
            // Only the call is gone; the SMS added before it is still held.
            assertFalse(held.containsKey(Integer.toString(call.id)));
            assertTrue(held.containsKey(Integer.toString(sms.id)));
        } finally {
            svc.shutdown();
        }
    }
}
