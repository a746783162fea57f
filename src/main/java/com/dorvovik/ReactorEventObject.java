package com.dorvovik;

/**
 * Event for use in Re4ctor.
 */
public class ReactorEventObject
{
    Object eventSource;
    String eventMessage;
    Object eventData;

    /**
     * The message defaults to the empty string and the data defaults to null.
     */
    public ReactorEventObject(Object source)
    {
        eventSource = source;
        eventMessage = "";
        eventData = null;
    }

    public ReactorEventObject(Object source, String message)
    {
        eventSource = source;
        eventMessage = message;
        eventData = null;
    }

    public ReactorEventObject(Object source, String message, Object data)
    {
        eventSource = source;
        eventMessage = message;
        eventData = data;
    }

    public String getMessage()
    {
        return eventMessage;
    }

    public Object getSource()
    {
        return eventSource;
    }

    public Object getDataObject()
    {
        return eventData;
    }

    public String toString()
    {
        // Throws NullPointerException when the source is null.
        return "Event msg= " + eventMessage + " class=" +
            ReactorEventObject.class.getName() + " data=" + eventData
            + " source=" + eventSource.toString();
    }
}
