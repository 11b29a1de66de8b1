/*
 * Serializable carrier for a payment-acquiring reply: a status string, a data string, a list of
 * AcquiringBinding entries, three 3ds-named parameters and a payment id. Only status, data and
 * bindings can be set through the constructor; the other four start null and are filled through
 * setters.
 */
package org.quavilia.taxi42.common;

import java.io.Serializable;
import java.util.List;

public class AcquiringResponse implements Serializable {

    /**
     * Leaves every field null, so each getter returns null until its setter runs.
     */
    public AcquiringResponse ()
    {

    }

    public AcquiringResponse (String status, String data, List<AcquiringBinding> bindings)
    {
        this.status = status;
        this.data = data;
        this.bindings = bindings;
    }

    private String status;
    private String data;
    /**
     * Stored as the reference handed in; the constructor and setBindings assign it without
     * copying.
     */
    private List<AcquiringBinding> bindings;
    private String param_3dsPAReq;
    private String param_3dsTermURL;
    private String param_md;
    private String paymentId;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public List<AcquiringBinding> getBindings() {
        return bindings;
    }

    public void setBindings(List<AcquiringBinding> bindings) {
        this.bindings = bindings;
    }

    public String getParam_3dsPAReq() {
        return param_3dsPAReq;
    }

    public void setParam_3dsPAReq(String param_3dsPAReq) {
        this.param_3dsPAReq = param_3dsPAReq;
    }

    public String getParam_3dsTermURL() {
        return param_3dsTermURL;
    }

    public void setParam_3dsTermURL(String param_3dsTermURL) {
        this.param_3dsTermURL = param_3dsTermURL;
    }

    public String getParam_md() {
        return param_md;
    }

    public void setParam_md(String param_md) {
        this.param_md = param_md;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public void setPaymentId(String paymentId) {
        this.paymentId = paymentId;
    }
}
