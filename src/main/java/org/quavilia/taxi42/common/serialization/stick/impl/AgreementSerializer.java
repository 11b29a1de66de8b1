/*
 * Writes an agreement's text into a message under the key that AgreementDeserializer reads back.
 */
package org.quavilia.taxi42.common.serialization.stick.impl;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.mobile.driver.Agreement;
import org.quavilia.taxi42.common.serialization.stick.BaseSerializer;

public class AgreementSerializer extends BaseSerializer<Agreement> {

    @Override
    public void toMessage(final Agreement agreement, final Message message) {
        // There is no null guard here, so a null agreement throws NullPointerException.
        message.setProperty(AgreementConstants.TEXT, agreement.getText());
    }
}
