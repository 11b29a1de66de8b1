package org.quavilia.taxi42.common;

/**
 * What a started card payment needs next: the payment page and its 3-D Secure data.
 */
public class AcquiringPaymentStartInfo {

    private final String redirectUrl;
    private final String paReq;
    private final String termUrl;
    private final String md;

    public AcquiringPaymentStartInfo(String bindingId, double sum, String redirectUrl, String paReq, String termUrl, String md) {
        this.redirectUrl = redirectUrl;
        this.paReq = paReq;
        this.termUrl = termUrl;
        this.md = md;
    }

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getPaReq() {
        return paReq;
    }

    public String getTermUrl() {
        return termUrl;
    }

    public String getMd() {
        return md;
    }
}
