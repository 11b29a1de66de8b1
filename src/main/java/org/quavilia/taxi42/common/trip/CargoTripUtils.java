package org.quavilia.taxi42.common.trip;

import org.quavilia.taxi42.common.TaximeterParams;

public class CargoTripUtils extends BaseTripUtils {

    public CargoTripUtils(long arriveTime) {
        super(arriveTime);
    }
    
    @Override
    public float ensureFeed(float price, TaximeterParams tp) {
        float ret;
        // With feed 300, a computed 250 gives 300 and a computed 400 gives 400, with no feed
        // added. Such prepaid seconds also leave order time unbilled.
        if (tp.getPrepaidSeconds() >= 1_000_000_000) { 
            // при таком значении подача работает как минимальная цена, а не как надбавка
            ret = Math.max(tp.getFeed(), price);
        } else {
            ret = super.ensureFeed(price, tp);
        }
        return ret;
    }

}
