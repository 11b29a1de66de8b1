/*
 * Keeps the offset between the device clock and the server clock. applyTimeShift stores the
 * offset, and the other methods use it to convert between server time and local time.
 */
package org.quavilia.taxi42.mobile.driver.util;

import org.quavilia.taxi42.mobile.driver.Log42;

public class TimeUtils {
    
    private static long timeShift;
    
    public static void applyTimeShift(long tmShift)
    {
        // The offset is truncated toward zero to whole seconds, so 2750 becomes 2000 and -2750
        // becomes -2000; a positive shift means the device clock is ahead of the server.
        timeShift = tmShift / 1000 * 1000;
        if (timeShift == 0)
        {
            Log42.d("Часы синхронны с часами сервера. Все в порядке");
        }
        else
        {
            Log42.d(String.format(timeShift < 0 ? 
                            "Часы отстают от времени сервера на %d сек." : 
                            "Часы опережают время на сервере на %d сек.", Math.abs(timeShift / 1000)));
        }
    }
    
    public static long serverTimeMillis()
    {
        return System.currentTimeMillis() - timeShift;
    }
    
    public static int serverTimeSeconds()
    {
        return (int) (serverTimeMillis() / 1000);
    }
    
    public static long serverTimeMillisToLocalTimeMillis(long time)
    {
        // Non-positive server times are treated as absent and map to 0 instead of being shifted.
        if (time <= 0) return 0;
        return time + timeShift; 
    }
}
