/*
 * Short message keys for the acquiring serializers; BINDINGS names the nested group of bindings,
 * the rest are plain properties.
 */
package org.quavilia.taxi42.common.serialization.stick.impl;

public interface AcquiringConstants {

    String DATA = "data";
    String PAYMENT_ID = "pid";
    String BINDINGS = "bnds";
    String BINDING_ID = "bid";
    String MASKED_PAN = "mpan";
    String EXPIRY_DATE = "expd";
    String CARD_TYPE = "ct";
    String ISSUER_NAME = "issn";
    String ISSUER_COUNTRY = "issc";

}
