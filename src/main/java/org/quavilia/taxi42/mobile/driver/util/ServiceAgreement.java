/*
 * Holds one process-wide Agreement. hasAgreement is true only when an agreement is set and it
 * reports having text.
 */
package org.quavilia.taxi42.mobile.driver.util;

import org.quavilia.taxi42.common.mobile.driver.Agreement;

public class ServiceAgreement {

    private static Agreement agreement;

    public static void setAgreement(Agreement agreement){
        ServiceAgreement.agreement = agreement;
    }

    public static Agreement getAgreement(){
        return agreement;
    }

    public static boolean hasAgreement(){
        return agreement != null && agreement.hasText();
    }
}
