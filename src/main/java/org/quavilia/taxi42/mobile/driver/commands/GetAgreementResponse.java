/*
 * Response subtype that adds no fields or behaviour to Response.
 */
package org.quavilia.taxi42.mobile.driver.commands;

public class GetAgreementResponse extends Response {
}
