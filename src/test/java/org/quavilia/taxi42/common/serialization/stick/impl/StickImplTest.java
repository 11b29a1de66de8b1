/*
 * Round-trips domain objects through their stick serializers and deserializers and pins the exact
 * wire strings, so renaming a key or reordering fields fails here. Plain objects are written as
 * key=value pairs joined by |. Lists are index=key$value#key$value items, and sub-lists sit inside
 * brackets. The deserializers accept keys in any order and skip extra keys such as st. Further
 * tests cover lenient number parsing in TaximeterParams, the errors for malformed range
 * coefficient lists, and the bindings sub-list of an acquiring reply.
 */
package org.quavilia.taxi42.common.serialization.stick.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.quavilia.taxi42.common.AcquiringBinding;
import org.quavilia.taxi42.common.AcquiringResponse;
import org.quavilia.taxi42.common.Distance;
import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.RangeCoefficient;
import org.quavilia.taxi42.common.RangeCoefficientSet;
import org.quavilia.taxi42.common.TaximeterParams;
import org.quavilia.taxi42.common.cargo.rating.DriverRatingInfo;
import org.quavilia.taxi42.common.cargo.rating.RatingLevelInfo;
import org.quavilia.taxi42.common.mobile.driver.Agreement;
import org.quavilia.taxi42.common.protocol.TimeShift;
import org.quavilia.taxi42.common.serialization.stick.MessageDeserializerStick;
import org.quavilia.taxi42.common.serialization.stick.impl.cargo.rating.CargoDriverRatingInfoDeserializer;
import org.quavilia.taxi42.common.serialization.stick.impl.cargo.rating.CargoDriverRatingInfoSerializer;
import org.quavilia.taxi42.common.serialization.stick.impl.cargo.rating.CargoRatingLevelInfoDeserializer;
import org.quavilia.taxi42.common.serialization.stick.impl.cargo.rating.CargoRatingLevelInfoSerializer;

public class StickImplTest {

    @Test
    public void timeShiftRoundTrip() {
        // A fresh TimeShift holds -1 in all four times, and the serializer writes them unchanged.
        assertEquals("a=-1|b=-1|x=-1|y=-1", new TimeShiftSerializer().serialize(new TimeShift()));

        // Keys a and b carry the local request and response times, and x and y the server receive
        // and send times, as the getters below confirm.
        String wire = new TimeShiftSerializer().serialize(new TimeShift(1420070517876L, 1420070518611L, 1588041249668L, 1588041250303L));
        assertEquals("a=1420070517876|b=1420070518611|x=1588041249668|y=1588041250303", wire);
        TimeShift back = new TimeShiftDeserializer().deserialize(wire);
        assertEquals(1420070517876L, back.getLocalRequestTime());
        assertEquals(1420070518611L, back.getLocalResponseTime());
        assertEquals(1588041249668L, back.getServerReceiveTime());
        assertEquals(1588041250303L, back.getServerSendTime());
    }

    @Test
    public void distanceRoundTrip() {
        String wire = new DistanceSerializer().serialize(new Distance(1250, Distance.TYPE.ROUTE));
        assertEquals("l=1250|t=ROUTE", wire);
        // The keys arrive in reverse order here, and the type is read back from its enum name.
        Distance back = new DistanceDeserializer().deserialize("t=DIRECT|l=800");
        assertEquals(800, back.getLength());
        assertEquals(Distance.TYPE.DIRECT, back.getType());
        assertEquals(Distance.TYPE.ROUTE, new DistanceDeserializer().deserialize(wire).getType());
    }

    @Test
    public void cargoRatingRoundTrip() {
        // The nine constructor values map in order to the keys p through rr. A -1 priority checks
        // that negative numbers survive.
        DriverRatingInfo info = new DriverRatingInfo(-1, 2, 3, 4, 5, 6, 7, 8, 9);
        String wire = new CargoDriverRatingInfoSerializer().serialize(info);
        assertEquals("p=-1|r=2|br=3|ar=4|pr=5|mn=6|pmn=7|ad=8|rr=9", wire);
        DriverRatingInfo back = new CargoDriverRatingInfoDeserializer().deserialize(wire);
        assertEquals(Arrays.asList(-1, 2, 3, 4, 5, 6, 7, 8, 9), Arrays.asList(back.getPriority(), back.getRating(),
                back.getBestRating(), back.getAverageRating(), back.getPreviousRating(), back.getMoney(),
                back.getPreviousMoney(), back.getAverageDays(), back.getRejectsRating()));

        // Each item is keyed by its list index. Inside an item, $ joins a key to its value and #
        // separates the pairs, and Cyrillic text is written as it is.
        String levels = new CargoRatingLevelInfoSerializer().serializeIterable(
                Arrays.asList(new RatingLevelInfo("Бронза", 0), new RatingLevelInfo("Серебро", 50)));
        assertEquals("0=n$Бронза#bv$0|1=n$Серебро#bv$50", levels);
        List<RatingLevelInfo> back2 = new CargoRatingLevelInfoDeserializer().deserializeList(levels);
        assertEquals("Серебро", back2.get(1).getName());
        assertEquals(50, back2.get(1).getBorderValue());
    }

    @Test
    public void taximeterParamsRoundTripAndLenientValues() {
        TaximeterParams tp = new TaximeterParams(50f, 2, 120, 5.5f, 30f, 20f, new float[]{10f, 12.5f},
                60, 15f, 180, 30, 25f, 2);
        String wire = new TaximeterParamsSerializer().serialize(tp);
        // Equality compares the whole object, so every field, the float array included, must
        // survive the text form.
        assertEquals(tp, new TaximeterParamsDeserializer().deserialize(wire));
        assertEquals(2, new TaximeterParamsDeserializer().deserialize(wire).getViaAddressPricedMaxCount());

        // Without the start value there is no tariff; a bad value falls back to 0 alone.
        assertNull(new TaximeterParamsDeserializer().deserialize("st=2|tax-free-distance=2"));
        // The unreadable start value "abc" becomes a feed of 0. One bad entry in per-km-prices
        // makes the whole array null rather than a shorter array. The keys after it are still
        // read.
        TaximeterParams lenient = new TaximeterParamsDeserializer()
                .deserialize("st=2|tax-start-value=abc|tax-free-distance=2|per-km-prices=1,x|tax-move-price-per-km=20");
        assertEquals(0f, lenient.getFeed(), 0);
        assertEquals(2, lenient.getPrepaidKilometers());
        assertNull(lenient.getPerKilometerMovePrices());
        assertEquals(20f, lenient.getMovePricePerKilometer(), 0);
        // Spaces around the commas of per-km-prices are ignored.
        assertArrayEquals(new float[]{10f, 12.5f},
                new TaximeterParamsDeserializer().deserialize("tax-start-value=1|per-km-prices=10 , 12.5").getPerKilometerMovePrices(), 0);
    }

    @Test
    public void rangeCoefficientSetRoundTripAndBadItems() {
        LinkedHashSet<RangeCoefficient> ranges = new LinkedHashSet<>();
        ranges.add(new RangeCoefficient(0, 5, 1.5f));
        ranges.add(new RangeCoefficient(5, 10, 2f));
        RangeCoefficientSet set = new RangeCoefficientSet(ranges);
        String wire = new RangeCoefficientSetSerializer().serialize(set);
        // The whole set goes under one key, rngcoeffset, as from-to:coefficient entries joined by
        // commas. The coefficient 2f is written as 2.
        assertEquals("rngcoeffset=0-5:1.5,5-10:2", wire);

        RangeCoefficientSetDeserializer deserializer = new RangeCoefficientSetDeserializer();
        assertEquals(set, deserializer.deserialize(wire));
        // Spaces and 2.0 in place of 2 still give an equal set. An empty value gives null, while
        // an empty entry or a coefficient that is not a number throws IllegalStateException.
        assertEquals(set, deserializer.deserialize("st=2|rngcoeffset=0-5:1.5 , 5-10:2.0"));
        assertNull(deserializer.deserialize("st=2|rngcoeffset="));
        assertThrows(IllegalStateException.class, () -> deserializer.deserialize("rngcoeffset=0-5:1.5,,5-10:2"));
        assertThrows(IllegalStateException.class, () -> deserializer.deserialize("rngcoeffset=0-5:x"));
    }

    @Test
    public void agreementTextKeepsEqualsSigns() {
        // The HTML holds = signs and quotes. The reader splits only at the first =, so the text
        // comes back whole.
        String html = "<a href=\"u\">Правила</a>";
        assertEquals("text=" + html, new AgreementSerializer().serialize(new Agreement(html)));
        assertEquals(html, new AgreementDeserializer().deserialize("text=" + html).getText());
    }

    @Test
    public void acquiringResponseWritesBindingsAsSubList() {
        AcquiringBinding card = new AcquiringBinding();
        card.setBindingId("b1");
        card.setMaskedPan("4276**1234");
        card.setExpiryDate("202612");
        AcquiringBinding other = new AcquiringBinding();
        other.setBindingId("b2");
        AcquiringResponse response = new AcquiringResponse("ok", "D", Arrays.asList(card, other));
        response.setPaymentId("P");

        // The response serializer uses the binding serializer it is given to write the bnds
        // sub-list. The first constructor value, "ok", does not appear on the wire, and the second
        // binding sets only its id, so it writes only bid.
        String wire = new AcquiringResponseSerializer(new AcquiringBindingSerializer()).serialize(response);
        assertEquals("data=D|pid=P|bnds=[0=bid$b1#mpan$4276**1234#expd$202612|1=bid$b2]", wire);

        // The generic message deserializer reads the bracketed part back as a sub-list through
        // getMessages.
        Message back = new MessageDeserializerStick().deserialize(wire);
        assertEquals("P", back.getProperty("pid"));
        Map<Integer, Message> bindings = back.getMessages("bnds");
        assertEquals("4276**1234", bindings.get(0).getProperty("mpan"));
        assertEquals("b2", bindings.get(1).getProperty("bid"));
        // A response built with no values serializes to null, not to an empty string.
        assertNull(new AcquiringResponseSerializer(new AcquiringBindingSerializer()).serialize(new AcquiringResponse()));
    }
}
