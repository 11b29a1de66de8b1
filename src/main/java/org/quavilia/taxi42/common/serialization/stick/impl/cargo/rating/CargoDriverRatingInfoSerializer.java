/*
 * Writes a DriverRatingInfo into a Message as nine string properties, each converted with
 * BaseStickProtocol.toString and keyed by CargoDriverRatingInfoConstants, so
 * CargoDriverRatingInfoDeserializer can read them back.
 */
package org.quavilia.taxi42.common.serialization.stick.impl.cargo.rating;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.cargo.rating.DriverRatingInfo;
import org.quavilia.taxi42.common.serialization.stick.BaseSerializer;
import org.quavilia.taxi42.common.serialization.stick.BaseStickProtocol;

public class CargoDriverRatingInfoSerializer extends BaseSerializer<DriverRatingInfo> {

    @Override
    public void toMessage(DriverRatingInfo ratingInfo, Message message) {
        // The message passed in is filled in place; each key written here must match one the
        // deserializer reads, or that field is lost on the round trip.
        message.setProperty(CargoDriverRatingInfoConstants.PRIORITY, BaseStickProtocol.toString(ratingInfo.getPriority()));
        message.setProperty(CargoDriverRatingInfoConstants.RATING, BaseStickProtocol.toString(ratingInfo.getRating()));
        message.setProperty(CargoDriverRatingInfoConstants.BEST_RATING, BaseStickProtocol.toString(ratingInfo.getBestRating()));
        message.setProperty(CargoDriverRatingInfoConstants.AVERAGE_RATING, BaseStickProtocol.toString(ratingInfo.getAverageRating()));
        message.setProperty(CargoDriverRatingInfoConstants.PREV_RATING, BaseStickProtocol.toString(ratingInfo.getPreviousRating()));
        // Money values go through the same toString path as the ratings, so the deserializer reads
        // them back as ints.
        message.setProperty(CargoDriverRatingInfoConstants.MONEY, BaseStickProtocol.toString(ratingInfo.getMoney()));
        message.setProperty(CargoDriverRatingInfoConstants.PREV_MONEY, BaseStickProtocol.toString(ratingInfo.getPreviousMoney()));
        message.setProperty(CargoDriverRatingInfoConstants.AVERAGE_DAYS, BaseStickProtocol.toString(ratingInfo.getAverageDays()));
        message.setProperty(CargoDriverRatingInfoConstants.REJECTS_RATING, BaseStickProtocol.toString(ratingInfo.getRejectsRating()));
    }
}
