/*
 * Turns raw server response strings into driver-app objects. Most methods look up a type-specific
 * deserializer in the shared StickDeserializers registry and call deserialize or deserializeList
 * on it. The static block fills that registry once, when the class is loaded, so the lookups below
 * find these deserializers. Several methods first test for the "st=" prefix: the
 * taximeter-parameter and coefficient parsers return null unless it is present, and the list
 * parsers return null when it is. Parsing a state also pushes the forbidden package names from the
 * same text into the ForbiddenPackagesManager given to the constructor.
 */
package org.quavilia.taxi42.mobile.driver.commands.stick;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.quavilia.taxi42.common.AcquiringBinding;
import org.quavilia.taxi42.common.AcquiringPaymentStartInfo;
import org.quavilia.taxi42.common.AndroidNavigationMethod;
import org.quavilia.taxi42.common.Distance;
import org.quavilia.taxi42.common.DistributedCall;
import org.quavilia.taxi42.common.DriverComissionPeriod;
import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.Notification;
import org.quavilia.taxi42.common.OrderPriceAddon;
import org.quavilia.taxi42.common.PriorityBuyParams;
import org.quavilia.taxi42.common.RangeCoefficientSet;
import org.quavilia.taxi42.common.TaximeterParams;
import org.quavilia.taxi42.common.cargo.rating.DriverRatingInfo;
import org.quavilia.taxi42.common.cargo.rating.RatingLevelInfo;
import org.quavilia.taxi42.common.mobile.driver.Agreement;
import org.quavilia.taxi42.common.protocol.TimeShift;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;
import org.quavilia.taxi42.common.serialization.stick.StickDeserializers;
import org.quavilia.taxi42.common.serialization.stick.impl.AgreementDeserializer;
import org.quavilia.taxi42.common.serialization.stick.impl.DistanceDeserializer;
import org.quavilia.taxi42.common.serialization.stick.impl.RangeCoefficientSetDeserializer;
import org.quavilia.taxi42.common.serialization.stick.impl.TaximeterParamsDeserializer;
import org.quavilia.taxi42.mobile.driver.DriverState;
import org.quavilia.taxi42.mobile.driver.ForbiddenPackagesManager;
import org.quavilia.taxi42.mobile.driver.commands.ServerResponseDeserializer;

public class StickServerResponseDeserializerImpl implements ServerResponseDeserializer {
    /**
     * Used directly rather than through the registry, and its parse method applies no "st=" check.
     */
    private static final OrderPriceAddonPricesDeserializer ORDER_PRICE_ADDON_PRICES_DESERIALIZER = new OrderPriceAddonPricesDeserializer();
    /**
     * Receives the forbidden package set on every call to parseState that passes the prefix check.
     */
    private ForbiddenPackagesManager forbiddenPackagesManager;

    static {
        // Runs once per class load, before any constructor or parse method, so each lookup of
        // these types finds the deserializers created here.
        StickDeserializers.register(AcquiringBinding.class, new AcquiringBindingDeserializer());
        StickDeserializers.register(DistributedCall.class, new DistributedCallDeserializer());
        StickDeserializers.register(DriverComissionPeriod.class, new DriverComissionPeriodDeserializer());
        StickDeserializers.register(AndroidNavigationMethod.class, new NavigationMethodsDeserializer());
        StickDeserializers.register(Notification.class, new NotificationDeserializer());
        StickDeserializers.register(OrderPriceAddon.class, new OrderPriceAddonDeserializer());
        StickDeserializers.register(DriverState.class, new StateDeserializer());
        StickDeserializers.register(TaximeterParams.class, new TaximeterParamsDeserializer());
        StickDeserializers.register(RangeCoefficientSet.class, new RangeCoefficientSetDeserializer());
        StickDeserializers.register(PriorityBuyParams.class, new PriorityBuyParamsDeserializer());
        StickDeserializers.register(AcquiringPaymentStartInfo.class, new AcquiringPaymentStartInfoDeserializer());
        StickDeserializers.register(Distance.class, new DistanceDeserializer());
        StickDeserializers.register(Agreement.class, new AgreementDeserializer());
    }

    public StickServerResponseDeserializerImpl(ForbiddenPackagesManager forbiddenPackagesManager) {
        this.forbiddenPackagesManager = forbiddenPackagesManager;
    }
  

    private boolean hasTaximeterParams(String val) {
        return val != null &&
          !val.isEmpty() &&
          val.contains("tax-start-value=");
    }
  
    /**
     * Marks a state response as non-empty text beginning with "st=". Null and "" give false, so
     * the list parsers below still pass them on to deserialize.
     */
    private boolean isStateResponse(String val) {
        return val != null &&
          !val.isEmpty() &&
          val.startsWith("st=");
    }

    @Override
    public DriverState parseState(String rawServerResponse) {
        if (!isStateResponse(rawServerResponse)) {
            return null;
        }
        // Forbidden packages are updated from the same raw text before the state is deserialized.
        // The set passed may be null when the text has no non-empty "fa" property.
        forbiddenPackagesManager.updateForbiddenPackages(parseForbiddenPackageNames(rawServerResponse));
        return StickDeserializers.get(DriverState.class).deserialize(rawServerResponse);
    }

    @Override
    public TaximeterParams parseTaximeterParams(String rawServerResponse) {
        // Taximeter parameters are read out of a state response, so any other text yields null
        // without parsing.
        return !isStateResponse(rawServerResponse) ? null : StickDeserializers.get(TaximeterParams.class).deserialize(rawServerResponse);
    }

    @Override
    public RangeCoefficientSet parseRangeCoefficientsSet(String rawServerResponse) {
        return !isStateResponse(rawServerResponse) ? null : StickDeserializers.get(RangeCoefficientSet.class).deserialize(rawServerResponse);
    }

    @Override
    public Map<Integer, String> parseCommonList(String rawServerResponse) {
        // There is no "st=" guard here; the text goes straight to the default map parser.
        return BaseDeserializer.deserializeMapDefault(rawServerResponse);
    }

    @Override
    public List<DistributedCall> parseDistributedCalls(String rawServerResponse) {
        // The guard is inverted here. A state response is not a list of calls, so it gives null,
        // while null or empty text still reaches deserializeList.
        return isStateResponse(rawServerResponse) ?
          null :
          StickDeserializers.get(DistributedCall.class).deserializeList(rawServerResponse);
    }

    @Override
    public List<DriverComissionPeriod> parseDriverComissionPeriods(String rawServerResponse) {
        return isStateResponse(rawServerResponse) ?
          null :
          StickDeserializers.get(DriverComissionPeriod.class).deserializeList(rawServerResponse);
    }

    @Override
    public List<OrderPriceAddon> parseOrderPriceAddons(String rawServerResponse) {
        return isStateResponse(rawServerResponse) ?
          null :
          StickDeserializers.get(OrderPriceAddon.class).deserializeList(rawServerResponse);
    }

    @Override
    public Map<Integer, Map<Integer, Integer>> parseOrderPriceAddonsPrices(String rawServerResponse) {
        return ORDER_PRICE_ADDON_PRICES_DESERIALIZER.deserializeCollection(rawServerResponse);
    }

    @Override
    public List<Notification> parseAnnouncements(String rawServerResponse) {
        return isStateResponse(rawServerResponse) ?
          null :
          StickDeserializers.get(Notification.class).deserializeList(rawServerResponse);
    }

    @Override
    public List<AcquiringBinding> parseAcquiringBindings(String rawServerResponse) {
        return isStateResponse(rawServerResponse) ?
          null :
          StickDeserializers.get(AcquiringBinding.class).deserializeList(rawServerResponse);
    }

    @Override
    public List<AndroidNavigationMethod> parseNavigationMethods(String rawServerResponse) {
        return isStateResponse(rawServerResponse) ?
          null :
          StickDeserializers.get(AndroidNavigationMethod.class).deserializeList(rawServerResponse);
    }

    @Override
    public PriorityBuyParams parsePriorityBuyParams(String rawServerResponse) {
        // This and the following single-object parsers make no prefix check; whatever text arrives
        // is handed to the registered deserializer.
        return StickDeserializers.get(PriorityBuyParams.class).deserialize(rawServerResponse);
    }

    @Override
    public AcquiringPaymentStartInfo parseAcquiringPaymentStartInfo(String rawServerResponse) {
        return StickDeserializers.get(AcquiringPaymentStartInfo.class).deserialize(rawServerResponse);
    }

    @Override
    public Distance parseDistance(String rawServerResponse) {
        return StickDeserializers.get(Distance.class).deserialize(rawServerResponse);
    }

    @Override
    public TimeShift parseTimeShift(String rawServerResponse) {
        return StickDeserializers.get(TimeShift.class).deserialize(rawServerResponse);
    }

    @Override
    public Set<String> parseForbiddenPackageNames(String rawServerResponse) {
        // Keys and values are split on "=", and properties on "|". The lookahead skips a pipe when
        // a "]" follows it before any "[", so the pipe inside a bracketed value such as "x=[1|2]"
        // stays part of that value.
        Message response = BaseDeserializer.deserializeMessage(rawServerResponse, "\\=", "\\|(?![^\\[]*])");
        if (response == null) {
            return null;
        }
        String packagesStr = response.getProperty("fa");
        if (packagesStr == null || packagesStr.isEmpty()) {
            return null;
        }
        // Commas with any surrounding spaces separate the names. split drops trailing empty
        // pieces, so text made only of commas gives an empty array and therefore null.
        String[] packages = packagesStr.split("\\s*,\\s*");
        if (packages == null || packages.length == 0) {
            return null;
        }
        Set<String> result = new HashSet<>();
        for (String packageName : packages) {
            // Names are trimmed and lower-cased, and the set merges duplicates: " Com.A , com.a"
            // becomes the single entry "com.a".
            packageName = packageName.trim().toLowerCase();
            if (!packageName.isEmpty()) {
                result.add(packageName);
            }
        }
        // This is empty only when every piece was blank after trimming, for example a property
        // value of " ". A missing or empty property gives null instead.
        return result;
    }

    @Override
    public List<RatingLevelInfo> parseCargoRatingLevelInfos(String rawServerResponse) {
        return StickDeserializers.get(RatingLevelInfo.class).deserializeList(rawServerResponse);
    }

    @Override
    public DriverRatingInfo parseCargoDriverRatingInfo(String rawServerResponse) {
        return StickDeserializers.get(DriverRatingInfo.class).deserialize(rawServerResponse);
    }

    @Override
    public Agreement parseAgreement(String rawServerResponse) {
        return StickDeserializers.get(Agreement.class).deserialize(rawServerResponse);
    }
}
