/*
 * Parses the comma-separated property written by RangeCoefficientSetSerializer back into a set of
 * range coefficients, keeping item order through a LinkedHashSet. Any empty or malformed item
 * aborts the whole parse with IllegalStateException instead of being skipped.
 */
package org.quavilia.taxi42.common.serialization.stick.impl;

import java.text.ParseException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.quavilia.taxi42.common.Message;
import org.quavilia.taxi42.common.RangeCoefficient;
import org.quavilia.taxi42.common.RangeCoefficientSet;
import org.quavilia.taxi42.common.serialization.stick.BaseDeserializer;
import org.quavilia.taxi42.util.Formatters;

public class RangeCoefficientSetDeserializer extends BaseDeserializer<RangeCoefficientSet> {

    // start-end:coefficient
    private static final Pattern PATTERN = Pattern.compile("^(\\d+)-(\\d+):(\\d+(\\.\\d+)?)$");

    @Override
    public RangeCoefficientSet fromMessage(final Message message) {
        if (message == null) {
            return null;
        }
        final String s = message.getProperty(RangeCoefficientSetSerializer.PARAM_RANGE_COEFFICIENT_SET);
        // A missing or empty property yields null, not an empty set.
        if (s == null || s.isEmpty()) {
            return null;
        }
        // Whitespace around commas is tolerated, and split drops a trailing comma, but "a,,b"
        // leaves an empty middle item that the next check rejects.
        final String[] split = s.split("\\s*,\\s*");
        final Set<RangeCoefficient> result = new LinkedHashSet<>();
        for (final String item : split) {
            if (item == null || item.isEmpty()) {
                throw new IllegalStateException(String.format("Empty range item in set: %s", s));
            }
            final Matcher matcher = PATTERN.matcher(item);
            if (!matcher.matches()) {
                throw new IllegalStateException(String.format("Invalid item in set: %s (item: %s)", s, item));
            }
            final String startStr = matcher.group(1);
            final String endStr = matcher.group(2);
            final String coeffStr = matcher.group(3);
            try {
                // Digit runs beyond int range make parseInt throw NumberFormatException, which the
                // ParseException catch below does not cover.
                final RangeCoefficient rc = new RangeCoefficient(
                        Integer.parseInt(startStr),
                        Integer.parseInt(endStr),
                        Formatters.FLOAT.get().parse(coeffStr).floatValue()
                );
                result.add(rc);
            } catch (final ParseException e) {
                throw new IllegalStateException(String.format("Unable to create instance from item: %s", item));
            }
        }
        return new RangeCoefficientSet(result);
    }
}
