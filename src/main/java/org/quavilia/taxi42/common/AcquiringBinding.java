/*
 * Holds one saved card as six string fields read through getters, with setters here only for the
 * binding id, masked number and expiry date. Implementing Serializable lets standard Java
 * serialization write it out and read it back with all six fields.
 */
package org.quavilia.taxi42.common;

import java.io.Serializable;

/**
 * A bank card saved for acquiring payments. Fields that were not sent stay null.
 */
public class AcquiringBinding implements Serializable {

    /**
     * The getter and setter do no checks, so a null or empty id passes through as given.
     */
    private String bindingId;
    private String maskedPan;
    private String expiryDate;
    private String cardType;
    private String issuerName;
    private String issuerCountry;

    public String getBindingId() {
        return bindingId;
    }

    public void setBindingId(String bindingId) {
        this.bindingId = bindingId;
    }

    public String getMaskedPan() {
        return maskedPan;
    }

    public void setMaskedPan(String maskedPan) {
        this.maskedPan = maskedPan;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getCardType() {
        return cardType;
    }

    public String getIssuerName() {
        return issuerName;
    }

    public String getIssuerCountry() {
        return issuerCountry;
    }
}
