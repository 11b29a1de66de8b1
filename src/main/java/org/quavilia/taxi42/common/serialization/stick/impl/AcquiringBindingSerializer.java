/*
 * Copies a card binding's six fields into a message as string properties, using the short keys
 * from AcquiringConstants.
 */
package org.quavilia.taxi42.common.serialization.stick.impl;

import org.quavilia.taxi42.common.AcquiringBinding;
import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.serialization.stick.BaseSerializer;

public class AcquiringBindingSerializer extends BaseSerializer<AcquiringBinding> {

    @Override
    public void toMessage(final AcquiringBinding acquiringBinding, final Message message) {
        // A null binding leaves the message untouched, so the caller gets no properties instead of
        // an exception.
        if (acquiringBinding == null) {
            return;
        }
        // Values go in exactly as the getters return them, with no per-field null check, unlike
        // the response serializer.
        message.setProperty(AcquiringConstants.BINDING_ID, acquiringBinding.getBindingId());
        message.setProperty(AcquiringConstants.MASKED_PAN, acquiringBinding.getMaskedPan());
        message.setProperty(AcquiringConstants.EXPIRY_DATE, acquiringBinding.getExpiryDate());
        message.setProperty(AcquiringConstants.CARD_TYPE, acquiringBinding.getCardType());
        message.setProperty(AcquiringConstants.ISSUER_NAME, acquiringBinding.getIssuerName());
        message.setProperty(AcquiringConstants.ISSUER_COUNTRY, acquiringBinding.getIssuerCountry());
    }
}
