/*
 * Writes an acquiring response into a message: data and payment id become properties when present,
 * and each card binding becomes a nested message built by the AcquiringBindingSerializer passed to
 * the constructor.
 */
package org.quavilia.taxi42.common.serialization.stick.impl;

import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.quavilia.taxi42.common.AcquiringResponse;
import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.serialization.stick.BaseSerializer;

public class AcquiringResponseSerializer extends BaseSerializer<AcquiringResponse> {

    private final AcquiringBindingSerializer acquiringBindingSerializer;

    public AcquiringResponseSerializer(final AcquiringBindingSerializer acquiringBindingSerializer) {
        this.acquiringBindingSerializer = acquiringBindingSerializer;
    }

    @Override
    public void toMessage(final AcquiringResponse acquiringResponse, final Message message) {
        if (acquiringResponse == null) {
            return;
        }

        // Absent fields are skipped rather than written, so a reader finds the key missing instead
        // of holding null.
        if (acquiringResponse.getData() != null) {
            message.setProperty(AcquiringConstants.DATA, acquiringResponse.getData());
        }

        if (acquiringResponse.getPaymentId() != null) {
            message.setProperty(AcquiringConstants.PAYMENT_ID, acquiringResponse.getPaymentId());
        }

        // Bindings are keyed by their index in the list
        if (acquiringResponse.getBindings() != null && !acquiringResponse.getBindings().isEmpty()) {
            // For bindings [a, b] the map is {0 -> message(a), 1 -> message(b)}; toMap never meets
            // a duplicate key because the indices are distinct, and the empty-list check keeps the
            // BINDINGS group out entirely.
            message.setMessages(AcquiringConstants.BINDINGS, IntStream.range(0, acquiringResponse.getBindings().size())
                    .boxed()
                    .collect(Collectors.toMap(i -> i, i -> acquiringBindingSerializer.toMessage(acquiringResponse.getBindings().get(i)))));
        }
    }
}
