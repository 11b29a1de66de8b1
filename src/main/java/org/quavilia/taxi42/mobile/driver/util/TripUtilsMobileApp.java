/*
 * Bridges driver state to shared fare logic. Each method reads fields from DriverState and
 * TripInfo, adds the current server time from TimeUtils, and delegates to the TripUtilsProvider
 * implementation picked by driverState.isLight(). A null state or trip yields 0 or false without
 * calling the provider. getTaximeterStartTime feeds driverStateNeedsTaximeter, which decides
 * whether tariffing should run at the current server time.
 */
package org.quavilia.taxi42.mobile.driver.util;

import org.quavilia.taxi42.common.RangeCoefficientSet;
import org.quavilia.taxi42.common.TaximeterParams;
import org.quavilia.taxi42.common.trip.TripUtilsProvider;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.taximeter.TripInfo;

public class TripUtilsMobileApp {

    /**
     * Рассчитывает цену за прошедшие расстояние и стоянку
     * 
     * @param driverState
     *            Состояние водителя
     * @return Цена за расстояние, включая стоянку
     */
    public static int getDistanceAndStandPrice(DriverState driverState, TripInfo tripInfo, int orderDistance, TaximeterParams taximeterParams, RangeCoefficientSet rangeCoefficientSet)
    {
        if (driverState == null) return 0;
        if (tripInfo == null) return 0;
        // The ride start time is passed only while the client is seated, with 0 in its place
        // otherwise.
        return TripUtilsProvider.get(driverState.isLight()).getDistanceAndStandPrice(
                TimeUtils.serverTimeMillis(), 
                orderDistance, 
                driverState.getAddressDistance(),
                tripInfo.getDistance(), 
                tripInfo.getWait(), 
                driverState.isSit() ? driverState.getTime() : 0,
                driverState.getClientOrderDiscount(),
                taximeterParams, 
                rangeCoefficientSet);
    }

    /**
     * Рассчитывает доп. платные услуги.
     * 
     * @param driverState
     *            Состояние водителя
     * @return Цена платной услуги, 0 - если нет услуг или таковые не
     *         предусмотрены тарифом
     */
    public static int getAddonsPrice(DriverState driverState)
    {
        if (driverState == null) return 0;
        int[] priceAddons = driverState.getPriceAddons();
        // A missing or empty addon array short-circuits to 0 without consulting the provider.
        if (priceAddons == null || priceAddons.length == 0) return 0;
        return TripUtilsProvider.get(driverState.isLight()).getAddonsPrice(priceAddons, driverState.getServiceId(), driverState.isLight());
    }
    
    /**
     * Получает время поездки
     * 
     * @param driverState
     *            Состояние водителя
     * @return время поездки или 0 если времени нет
     */
    public static int getOrderSeconds(DriverState driverState)
    {
        if (driverState == null) return 0;
        if (!driverState.isSit()) return 0;
        // Only a seated client has a trip time; the provider receives the current server time and
        // driverState.getTime().
        return TripUtilsProvider.get(driverState.isLight()).getOrderSeconds(TimeUtils.serverTimeMillis(), driverState.getTime());
    }
    
    /**
     * Расчитывает общее растояние
     * 
     * @param driverState
     *            Состояние водителя
     * @return общее растояние
     */
    public static int getOverallDistance(int orderDistance, DriverState driverState, TripInfo tripInfo)
    {
        if (driverState == null) return 0;
        if (tripInfo == null) return 0;
        // Combines the order distance, the state's address distance and the tracked trip distance
        // through the provider.
        return TripUtilsProvider.get(driverState.isLight()).getOverallDistance(orderDistance,  driverState.getAddressDistance(), tripInfo.getDistance());
    }

    /**
     * Возвращает скидку на счет от доп услуг
     */
    public static int getAddonsPriceDiscount(DriverState driverState)
    {
        if (driverState == null) return 0;
        // Unlike getAddonsPrice, this passes the addon array on even when it is null or empty,
        // leaving that case to the provider.
        return TripUtilsProvider.get(driverState.isLight()).getAddonsPriceDiscount(driverState.getPriceAddons(), driverState.getServiceId(), driverState.getClientOrderDiscount(), driverState.isLight());
    }

    /**
     * Рассчитывает итоговые бонусы за поездку
     */
    public static int getResultBonuses(DriverState driverState, TripInfo tripInfo, int orderDistance, TaximeterParams taximeterParams, RangeCoefficientSet rangeCoefficientSet)
    {
        if (driverState == null) return 0;
        if (tripInfo == null) return 0;
        // Uses the tariff parameters and range coefficients given by the caller, whereas
        // getResultTripPrice takes them from driverState.
        return TripUtilsProvider.get(driverState.isLight()).getResultBonuses(TimeUtils.serverTimeMillis(),
                driverState.isSit() ? driverState.getTime() : 0,
                driverState.getOverPrice(),
                driverState.getPriceAddons(),
                driverState.getServiceId(),
                driverState.getAddressDistance(),
                tripInfo.getDistance(),
                orderDistance,
                tripInfo.getWait(),
                driverState.getClientOrderDiscount(),
                driverState.getServiceTax(),
                driverState.getBonuses(),
                driverState.getFarawayPrice(),
                driverState.getClientPenalty(),
                taximeterParams,
                rangeCoefficientSet, driverState.isLight());
    }

    /**
     * Рассчитывает итоговую цену поездки
     */
    public static int getResultTripPrice(DriverState driverState, TripInfo tripInfo, int orderDistance)
    {
        if (driverState == null) return 0;
        if (tripInfo == null) return 0;
        return TripUtilsProvider.get(driverState.isLight()).getResultTripPrice(
                driverState.isFixedPrice() ? driverState.getPrice() : 0,
                TimeUtils.serverTimeMillis(),
                driverState.isSit() ? driverState.getTime() : 0,
                driverState.getOverPrice(),
                driverState.getPriceAddons(),
                driverState.getServiceId(),
                driverState.getAddressDistance(),
                tripInfo.getDistance(),
                orderDistance,
                tripInfo.getWait(),
                driverState.getClientOrderDiscount(), 
                driverState.getServiceTax(), 
                driverState.getBonuses(),
                driverState.getFarawayPrice(), 
                driverState.getClientPenalty(), 
                driverState.getTaximeterParams(), 
                driverState.getRangeCoefficients(),
                driverState.isLight());
    }

    /**
     * Возвращает время, начиная с которого запустится таксометр. С учетом предварительного ожидания, если
     * таковое задействовано
     */
    public static long getTaximeterStartTime(DriverState driverState)
    {
        // A result of 0 means no start time can be computed, because the waiting start or the
        // tariff parameters are missing.
        if (driverState == null) return 0;
        if (!driverState.hasStartClientWaitingTime()) return 0;
        if (!driverState.hasTaximeterParams()) return 0;
        // For example, waiting that started at 1,000,000 ms with 300 prepaid seconds gives
        // 1,300,000. For a pre-order with work time 1,500,000, the later value, 1,500,000, wins.
        // Multiplying by 1000L keeps the product in long arithmetic.
        if (driverState.isOnDateTime())
            // Для предзаказа таксометр пускается не раньше рабочего времени заказа
            // и не раньше окончания оплаченного ожидания
            return Math.max(
                driverState.getWorkTime(), 
                driverState.getStartClientWaitingTime() + driverState.getTaximeterParams().getPrepaidClientWaitingSeconds() * 1000L);
        else
            return driverState.getStartClientWaitingTime() + driverState.getTaximeterParams().getPrepaidClientWaitingSeconds() * 1000L;
    }
    
    /**
     * Возвращает, для состояния, нужно ли тарифицировать заказ
     */
    public static boolean driverStateNeedsTaximeter(DriverState driverState)
    {
        if (driverState == null) return false;
        if (driverState.getTaximeterParams() == null) return false;
        if (!driverState.isOnOrder()) return false;
        // A seated client always needs tariffing. Before pickup, the taximeter runs only once
        // server time reaches the computed start time.
        if (driverState.isSit()) return true;
        if (!driverState.hasStartClientWaitingTime()) return false;
        long startTime = getTaximeterStartTime(driverState);
        // A start time of 0 signals missing data, so it must not be compared against the clock as
        // a real time.
        if (startTime == 0) return false;
        return TimeUtils.serverTimeMillis() >= startTime;
        
    }
    
    /**
     * Возвращает время прибытия к заказчику (или ожидания)
     */
    public static long getArriveToClientTime(DriverState driverState)
    {
        if (driverState == null) return 0;
        if (!driverState.hasConfirmOrderTime()) return 0;
        // For a pre-order, the provider's arrive time is counted back from the work time.
        // Otherwise it is added to the confirmation time, so confirmation time T and arrive time A
        // give T + A.
        if (driverState.isOnDateTime()) 
            return driverState.getWorkTime() - TripUtilsProvider.get(driverState.isLight()).getArriveTime();
        else
            return driverState.getConfirmOrderTime() + TripUtilsProvider.get(driverState.isLight()).getArriveTime();
    }
}
