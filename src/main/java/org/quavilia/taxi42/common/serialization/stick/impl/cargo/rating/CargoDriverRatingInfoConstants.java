/*
 * Short property keys under which the cargo rating serializer and deserializer store each driver
 * rating field in a Message; a key changed here changes both sides together.
 */
package org.quavilia.taxi42.common.serialization.stick.impl.cargo.rating;

public interface CargoDriverRatingInfoConstants {
    public static final String PRIORITY = "p";
    public static final String RATING = "r";
    public static final String BEST_RATING = "br";
    public static final String AVERAGE_RATING = "ar";
    public static final String PREV_RATING = "pr";
    public static final String MONEY = "mn";
    public static final String PREV_MONEY = "pmn";
    public static final String AVERAGE_MONEY = "amn";
    public static final String AVERAGE_DAYS = "ad";
    
    public static final String REJECTS_RATING = "rr";
}
