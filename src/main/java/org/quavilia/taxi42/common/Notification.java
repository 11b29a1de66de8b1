/*
 * A mutable record of one notification: sender, recipient, text, creation and process dates, a
 * ttl, and two enum tags for channel and kind. isProcessed depends only on processDate being
 * non-null, so setting or clearing that date is what switches a notification between processed and
 * pending. TO_ALL holds the string "*".
 */
package org.quavilia.taxi42.common;

import java.util.Date;

public class Notification {

    public enum TYPE {

        SMS, PUSH, DRIVER
    }
    
    public enum SUBTYPE {

        DEF, REL, ANNOUNCEMENT, 
        SOUND,
        //для прихода сообщения в чат
        CHAT
    }
    public final static String TO_ALL = "*";
    private TYPE type;
    private SUBTYPE subType;
    private int id;
    private String from;
    private String to;
    private String message;
    private Date creationDate;
    private Date processDate;
    private int ttl;

    /**
     * Private, so outside code must use the full constructor. That constructor accepts null for
     * every object field.
     */
    private Notification() {
    }

    public Notification(int id, String from, String to, String message, Date creationDate, Date processDate, TYPE type, SUBTYPE subType, int ttl) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.message = message;
        this.creationDate = creationDate;
        this.processDate = processDate;
        this.type = type;
        this.subType = subType;
        this.ttl = ttl;
    }

    public TYPE getType() {
        return type;
    }

    public SUBTYPE getSubType() {
        return subType;
    }

    public int getId() {
        return id;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public String getMessage() {
        return message;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public Date getProcessDate() {
        return processDate;
    }

    public int getTtl() {
        return ttl;
    }

    /**
     * A Notification built with a null processDate reports false until setProcessDate is given a
     * non-null date.
     */
    public boolean isProcessed() {
        return processDate != null;
    }

    public void setType(TYPE type) {
        this.type = type;
    }

    public void setSubType(SUBTYPE subType) {
        this.subType = subType;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public void setProcessDate(Date processDate) {
        this.processDate = processDate;
    }

    public void setTtl(int ttl) {
        this.ttl = ttl;
    }

    @Override
    public String toString() {
        // Dates print through Date.toString in the JVM's default time zone. Null strings print as
        // 'null' inside the quotes.
        return "Notification{" + "type=" + type + ", subType=" + subType + ", id=" + id + ", from='" + from + '\'' + ", to='" + to + '\'' + ", message='" + message + '\'' + ", creationDate=" + creationDate + ", processDate=" + processDate + ", ttl=" + ttl + '}';
    }
}
