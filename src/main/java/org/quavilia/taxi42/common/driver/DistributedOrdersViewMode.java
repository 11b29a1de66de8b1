/*
 * Choices for which distributed orders a driver sees, carried by Driver.
 */
package org.quavilia.taxi42.common.driver;

public enum DistributedOrdersViewMode {
    NONE,
    ALL,
    NEAREST,
    FOREIGN,
    ON_TIME,
    RESERVED,
}
