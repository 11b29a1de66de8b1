/*
 * Joins a set's range coefficients into one comma-separated "start-end:coefficient" string and
 * stores it under PARAM_RANGE_COEFFICIENT_SET, the key the deserializer reads.
 */
package org.quavilia.taxi42.common.serialization.stick.impl;

import java.util.Set;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.RangeCoefficient;
import org.quavilia.taxi42.common.RangeCoefficientSet;
import org.quavilia.taxi42.common.serialization.stick.BaseSerializer;
import org.quavilia.taxi42.util.Formatters;

public class RangeCoefficientSetSerializer extends BaseSerializer<RangeCoefficientSet> {

    public static final String PARAM_RANGE_COEFFICIENT_SET = "rngcoeffset";

    @Override
    public void toMessage(final RangeCoefficientSet obj, final Message message) {
        final Set<RangeCoefficient> rngSet = obj.getRangeCoefficients();
        final StringBuilder sb = new StringBuilder();
        for (final RangeCoefficient rc : rngSet) {
            // The separator depends on whether anything has been appended yet, so no leading comma
            // appears; the set's iteration order decides the item order.
            sb.append(sb.length() > 0 ? "," : "")
                    .append(rc.getStart())
                    .append("-")
                    .append(rc.getEnd())
                    .append(":")
                    .append(Formatters.FLOAT.get().format(rc.getCoefficient()));
        }
        // An empty set stores an empty string, which the deserializer turns back into null.
        message.setProperty(PARAM_RANGE_COEFFICIENT_SET, sb.toString());
    }
}
