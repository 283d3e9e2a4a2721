/*
 * Builds the XML payload of a message-box message and wraps it in AddMessage or RemoveMessage
 * action invocations. Each concrete Message passes its category and display type to the base
 * constructor, which also assigns a random id. toString writes Category and DisplayType under a
 * nameless root MessageElement, lets the subclass add its own children through
 * appendMessageElements, then renders the tree and escapes the result. AddMessage puts that text
 * and the id into its inputs, while RemoveMessage needs only the id.
 */
package org.cynovel.support.messagebox;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import android.text.TextUtils;

import org.cynovel.UpnpHeader;
import org.cynovel.UpnpService;
import org.cynovel.model.action.ActionInvocation;
import org.cynovel.model.meta.Service;

public abstract class Message
{
    /**
     * The text, not the constant name, is what goes into the Category element, so INCOMING_CALL
     * renders as "Incoming Call".
     */
    public enum Category
    {
        SMS("SMS"),
        INCOMING_CALL("Incoming Call"),
        SCHEDULE_REMINDER("Schedule Reminder");

        public final String name;

        Category(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * The public constructors of all three subclasses choose MAXIMUM; MINIMUM can only be set
     * through their package-private constructors that take a DisplayType.
     */
    public enum DisplayType
    {
        MINIMUM("Minimum"),
        MAXIMUM("Maximum");

        public final String name;

        DisplayType(String name)
        {
            this.name = name;
        }

        @Override
        public String toString()
        {
            return name;
        }
    }

    /**
     * Written as Number and Name children of whatever element the caller passes. A null number or
     * name renders as an empty element, such as <Name></Name>.
     */
    public static class NumberName
    {
        private final String number;
        private final String name;

        public NumberName(String number, String name)
        {
            this.number = number;
            this.name = name;
        }

        void appendMessageElements(MessageElement el)
        {
            el.createChild("Number").setContent(number);
            el.createChild("Name").setContent(name);
        }
    }

    /**
     * Holds the date and time as strings and writes them as Date then Time children. The
     * two-argument constructor does not check its strings, so any text passed there is written as
     * is.
     */
    static class DateTime
    {
        private final String date;
        private final String time;

        DateTime()
        {
            // Both parts come from the current clock, in the JVM's default time zone and locale.
            this(getCurrentDate(), getCurrentTime());
        }

        DateTime(String date, String time)
        {
            this.date = date;
            this.time = time;
        }

        void appendMessageElements(MessageElement el)
        {
            el.createChild("Date").setContent(this.date);
            el.createChild("Time").setContent(this.time);
        }

        static String getCurrentDate()
        {
            // Four-digit year, then two-digit month and day, joined by hyphens. A new formatter is
            // made on each call, so no SimpleDateFormat, a class not meant for concurrent use, is
            // shared between threads.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            return fmt.format(new Date());
        }

        static String getCurrentTime()
        {
            // Uses a 24-hour clock with seconds, so 9:05 pm becomes 21:05:00.
            SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss");
            return fmt.format(new Date());
        }
    }

    /**
     * Sent as MessageID by both AddMessage and RemoveMessage.
     */
    public final int id;
    private final Category category;
    private final DisplayType displayType;

    /**
     * Subclasses call this constructor, and it passes 0, so the private constructor always draws a
     * random id.
     */
    Message(Category category, DisplayType displayType)
    {
        this(0, category, displayType);
    }

    private Message(int id, Category category, DisplayType displayType)
    {
        // nextInt(Integer.MAX_VALUE) returns 0 to 2147483646, so the id is never negative. A
        // nonzero argument would be kept, but the only caller passes 0.
        this.id = (id == 0) ? new Random().nextInt(Integer.MAX_VALUE) : id;
        this.category = category;
        this.displayType = displayType;
    }

    /**
     * Children appear in the output in the order they are created, after Category and DisplayType.
     * A null DateTime or NumberName field throws NullPointerException here, because its method is
     * called directly; a null String field only gives an empty element.
     */
    abstract void appendMessageElements(MessageElement parent);

    // The message's own payload (category, display type, then its elements), returned as XML-escaped text
    @Override
    public String toString()
    {
       // The root's null name is never printed, because MessageElement.toString writes only the
       // children. The payload is therefore a run of sibling elements with no enclosing tag.
       MessageElement root = new MessageElement(null);
       root.createChild("Category").setContent(category.toString());
       root.createChild("DisplayType").setContent(displayType.toString());
       appendMessageElements(root);
       // Element text is already escaped when the tree renders, and the whole string is escaped
       // again here. So an "&" in a body comes out as "&amp;amp;", and a tag comes out as
       // "&lt;Body&gt;".
       return TextUtils.htmlEncode(root.toString());
    }

    /**
     * Removes a message, identified by its MessageID.
     */
    public static abstract class RemoveMessage extends ActionInvocation
    {
        /**
         * Only the message's id is used.
         */
        public RemoveMessage(UpnpService cp, Service s, Message msg)
        {
            this(cp, s, msg.id);
        }

        RemoveMessage(UpnpService cp, Service s, int messageId)
        {
            super(cp, s, "RemoveMessage");
            // The id is the only input this action sets.
            setInput("MessageID", messageId);
        }
    }

    /**
     * Container used for adding a new message.
     * <p/>
     * Caution: MessageID must be unique for the same MessageType. The generation
     * of MessageID is done by the CP.
     * <p/>
     * The following MessageTypes are predefined:
     * <ul>
     * <li>SMS</li>
     * <li>Incoming Call</li>
     * <li>Schedule Reminder</li>
     * </ul>
     * <p/>
     * Make sure that you follow the correct message format for each type.
     */
    public static class AddMessage extends ActionInvocation
    {
        public AddMessage(UpnpService cp, Service s, Message msg)
        {
            super(cp, s, "AddMessage");
            // The random id as decimal text.
            setInput("MessageID", Integer.toString(msg.id));
            // MessageType carries the UTF-8 content type from UpnpHeader. The category travels
            // inside the Message text instead.
            setInput("MessageType", UpnpHeader.ContentTypeHeader.DEFAULT_CONTENT_TYPE_UTF8.toString());
            // The escaped payload is built once, at this point, when the invocation is
            // constructed.
            setInput("Message", msg.toString());
        }

        /**
         * A successful add triggers nothing further in this class.
         */
        @Override
        protected void success()
        {
            // Noop
        }
    }

    public static class MessageSMS extends Message
    {
        private final DateTime receiveTime;
        private final NumberName receiver;
        private final NumberName sender;
        private final String body;

        /**
         * Stamps the receive time with the current date and time, and uses MAXIMUM display.
         */
        public MessageSMS(NumberName receiver, NumberName sender, String body)
        {
            this(new DateTime(), receiver, sender, body);
        }

        MessageSMS(DateTime receiveTime, NumberName receiver, NumberName sender, String body)
        {
            this(DisplayType.MAXIMUM, receiveTime, receiver, sender, body);
        }

        MessageSMS(DisplayType displayType, DateTime receiveTime, NumberName receiver, NumberName sender, String body)
        {
            super(Category.SMS, displayType);
            this.receiveTime = receiveTime;
            this.receiver = receiver;
            this.sender = sender;
            this.body = body;
        }


        /**
         * Children are appended in the order ReceiveTime, Receiver, Sender, Body, after the Category
         * and DisplayType that toString writes.
         */
        public void appendMessageElements(MessageElement parent)
        {
            receiveTime.appendMessageElements(parent.createChild("ReceiveTime"));
            receiver.appendMessageElements(parent.createChild("Receiver"));
            sender.appendMessageElements(parent.createChild("Sender"));
            parent.createChild("Body").setContent(body);
        }
    }

    public static class MessageIncomingCall extends Message
    {
        private final DateTime callTime;
        private final NumberName callee;
        private final NumberName caller;

        public MessageIncomingCall(NumberName callee, NumberName caller)
        {
            // Stamps the call time with the current date and time, and uses MAXIMUM display.
            this(new DateTime(), callee, caller);
        }

        MessageIncomingCall(DateTime callTime, NumberName callee, NumberName caller)
        {
            this(DisplayType.MAXIMUM, callTime, callee, caller);
        }

        MessageIncomingCall(DisplayType displayType, DateTime callTime, NumberName callee, NumberName caller)
        {
            super(Category.INCOMING_CALL, displayType);
            this.callTime = callTime;
            this.callee = callee;
            this.caller = caller;
        }

        /**
         * Output order is CallTime (Date, Time), then Callee, then Caller, each NumberName written
         * as Number and Name.
         */
        public void appendMessageElements(MessageElement parent)
        {
            callTime.appendMessageElements(parent.createChild("CallTime"));
            callee.appendMessageElements(parent.createChild("Callee"));
            caller.appendMessageElements(parent.createChild("Caller"));
        }
    }

    public static class MessageScheduleReminder extends Message
    {
        private final DateTime startTime;
        private final NumberName owner;
        private final String subject;
        private final DateTime endTime;
        private final String location;
        private final String body;

        /**
         * Unlike the other subclasses, the caller supplies both times here; no current time is
         * taken.
         */
        public MessageScheduleReminder(DateTime startTime, NumberName owner, String subject, DateTime endTime, String location, String body)
        {
            this(DisplayType.MAXIMUM, startTime, owner, subject, endTime, location, body);
        }

        MessageScheduleReminder(DisplayType displayType, DateTime startTime, NumberName owner, String subject, DateTime endTime, String location, String body)
        {
            super(Category.SCHEDULE_REMINDER, displayType);
            this.startTime = startTime;
            this.owner = owner;
            this.subject = subject;
            this.endTime = endTime;
            this.location = location;
            this.body = body;
        }

        /**
         * Output order is StartTime, Owner, Subject, EndTime, Location, Body. StartTime and
         * EndTime each expand into Date and Time children.
         */
        public void appendMessageElements(MessageElement parent)
        {
            startTime.appendMessageElements(parent.createChild("StartTime"));
            owner.appendMessageElements(parent.createChild("Owner"));
            parent.createChild("Subject").setContent(subject);
            endTime.appendMessageElements(parent.createChild("EndTime"));
            parent.createChild("Location").setContent(location);
            parent.createChild("Body").setContent(body);
        }
    }

    // Element of the payload: its children, or else its text; a null text gives an empty element
    private static class MessageElement
    {
        /**
         * Null only for the root, which is never rendered as a tag.
         */
        private final String name;
        /**
         * Kept in insertion order, and rendering walks this list in that order.
         */
        private final List<MessageElement> children = new ArrayList<>();
        /**
         * Ignored once the element has children.
         */
        private String content;

        MessageElement(String name)
        {
            this.name = name;
        }

        /**
         * Returns the new child so the caller can fill it in. Every call appends a child, even
         * when the name repeats.
         */
        MessageElement createChild(String name)
        {
            MessageElement child = new MessageElement(name);
            children.add(child);
            return child;
        }

        public void setContent(String content)
        {
            // Replaces any earlier content.
            this.content = content;
        }

        // The children as XML, one a line; an element with children has its tags on lines of their own
        @Override
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            // A Receiver with number "5" and a null name renders as
            // "<Receiver>\n<Number>5</Number>\n<Name></Name>\n</Receiver>". The length check puts
            // a newline before every child except the first, and nested children are rendered
            // through a recursive toString.
            for (MessageElement c : children)
                sb.append(sb.length() > 0 ? "\n<" : "<").append(c.name).append(">")
                  .append(!c.children.isEmpty() ? "\n" + c + "\n" : c.content == null ? "" : TextUtils.htmlEncode(c.content))
                  .append("</").append(c.name).append(">");
            return sb.toString();
        }
    }
}
