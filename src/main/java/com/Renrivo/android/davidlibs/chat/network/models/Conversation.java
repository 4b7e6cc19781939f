/*
 * Describes one chat conversation and the Message attached to it, and orders conversations by that
 * message's time stamp. The copy constructor takes each value through the getters, and compareTo
 * parses the message's TimeStamp string into a long and compares the two results. No setters
 * exist, so the only way to build a populated instance in this class is by copying another one.
 */
package com.renrivo.android.davidlibs.chat.network.models;

import java.util.ArrayList;

public class Conversation implements Comparable<Conversation> {
    protected boolean IsGroup;
    protected String Name;
    protected String Owner;
    protected ArrayList<String> Participants;
    protected int Unread;
    protected String id;
    protected Message Message;

    public Conversation() {
    }

    public Conversation(Conversation c) {
        this.IsGroup = c.isGroup();
        this.Name = c.getName();
        this.Owner = c.getOwner();
        // The copy shares the same Participants list and Message object as the source, so a change
        // made through either one is seen by both.
        this.Participants = c.getParticipants();
        this.Unread = c.getUnread();
        this.id = c.getId();
        this.Message = c.getMessage();
    }

    public boolean isGroup() {
        return IsGroup;
    }

    public String getName() {
        return Name;
    }

    public String getOwner() {
        return Owner;
    }

    public ArrayList<String> getParticipants() {
        return Participants;
    }

    public int getUnread() {
        return Unread;
    }

    public String getId() {
        return id;
    }

    public Message getMessage() {
        return Message;
    }

    @Override
    public int compareTo(Conversation o) {
        // Example: time stamps "100" and "200" give a negative result, so the first sorts earlier.
        // A conversation without a message or a numeric time stamp counts as time 0.
        return Long.compare(getTimeStampAsLong(), o.getTimeStampAsLong());
    }

    /**
     * The catch handles both a null Message and a TimeStamp that is null or not a whole number,
     * and returns 0 in each case. A stack trace is printed on every failed parse, so sorting a
     * list with such entries prints one trace per comparison.
     */
    private long getTimeStampAsLong() {
        try {
            return Long.parseLong(getMessage().getTimeStamp());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
