package org.quavilia.taxi42.common.protocol;

import java.util.Date;

/**
 * The local request and response times and the server receive and send times of a time exchange.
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

    public long getLocalRequestTime() {
        return localRequestTime;
    }

    public void setLocalRequestTime(long localRequestTime) {
        this.localRequestTime = localRequestTime;
    }

    public long getLocalResponseTime() {
        return localResponseTime;
    }

    public void setLocalResponseTime(long localResponseTime) {
        this.localResponseTime = localResponseTime;
    }

    public long getServerReceiveTime() {
        return serverReceiveTime;
    }

    public void setServerReceiveTime(long serverReceiveTime) {
        this.serverReceiveTime = serverReceiveTime;
    }

    public long getServerSendTime() {
        return serverSendTime;
    }

    public void setServerSendTime(long serverSendTime) {
        this.serverSendTime = serverSendTime;
    }

    public long getShift() {
        if (!inited()) {
            throw new IllegalStateException("Time shift not inited");
        }
        // One-way delay is half of the round trip minus server handling time. With the values in
        // main, the round trip is 735 ms and the server held the request 635 ms. That gives a 50
        // ms delay, so the server clock read serverSendTime + 50 when the reply arrived.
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
