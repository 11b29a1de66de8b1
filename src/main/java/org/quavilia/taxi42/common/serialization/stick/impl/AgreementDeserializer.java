/*
 * Rebuilds an Agreement from the text property of a message; a null message gives null.
 */
package org.quavilia.taxi42.common.serialization.stick.impl;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.mobile.driver.Agreement;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;

public class AgreementDeserializer extends BaseDeserializer<Agreement> {

    @Override
    public Agreement fromMessage(final Message message) {
        if (message == null) {
            return null;
        }
        // Reads the same key that AgreementSerializer writes, so the two must change together.
        return new Agreement(message.getProperty(AgreementConstants.TEXT));
    }
}
