package org.quavilia.taxi42.common.protocol;

import java.util.Date;

/**
 * A and B are the local request and response times; X and Y are the server receive and send times.
 * -1 marks an unset value.
 */
public class TimeShift {

    private long localRequestTime;
    private long localResponseTime;
    private long serverReceiveTime;
    private long serverSendTime;

    public TimeShift() {
        localRequestTime = -1;
        localResponseTime = -1;
        serverReceiveTime = -1;
        serverSendTime = -1;
    }

    public TimeShift(long localRequestTime, long localResponseTime, long serverReceiveTime, long serverSendTime) {
        this.localRequestTime = localRequestTime;
        this.localResponseTime = localResponseTime;
        this.serverReceiveTime = serverReceiveTime;
        this.serverSendTime = serverSendTime;
    }

    public long getA() {
        return localRequestTime;
    }

    public void setA(long localRequestTime) {
        this.localRequestTime = localRequestTime;
    }

    public long getB() {
        return localResponseTime;
    }

    public void setB(long localResponseTime) {
        this.localResponseTime = localResponseTime;
    }

    public long getX() {
        return serverReceiveTime;
    }

    public void setX(long serverReceiveTime) {
        this.serverReceiveTime = serverReceiveTime;
    }

    public long getY() {
        return serverSendTime;
    }

    public void setY(long serverSendTime) {
        this.serverSendTime = serverSendTime;
    }

    public long getShift() {
        if (!inited()) {
            throw new IllegalStateException("Time shift not inited");
        }
        // One-way delay is half of the round trip minus server handling time. With the values in
        // main, the round trip is 735 ms and the server held the request 635 ms. That gives a 50
        // ms delay, so the server clock read Y + 50 when the reply arrived.
        return localResponseTime - (serverSendTime + (localResponseTime - localRequestTime - (serverSendTime - serverReceiveTime)) / 2);
    }

    /**
     * Zero counts as set; only negative values mean unset.
     */
    public boolean inited() {
        return localRequestTime > -1 && localResponseTime > -1 && serverReceiveTime > -1 && serverSendTime > -1;
    }

    public static void main(String[] args) {
        System.out.println("Driver dt: " + new Date(1420070517876l));
        System.out.println("Server dt: " + new Date(1588041249668l));
        TimeShift shift = new TimeShift(1420070517876l, 1420070518611l, 1588041249668l, 1588041250303l);
        System.out.println(1420070517876l - shift.getShift());
    }
}
