// Stand-in for the Chinaums unified payment SDK (com.chinaums.pppay.unify), which no registry
// serves: the payment request the app fills in.
package com.chinaums.pppay.unify;

public class UnifyPayRequest {

    /** Channel code: "01" WeChat, "04" Alipay mini program. */
    public String payChannel;
    /** The channel's own order message (JSON text). */
    public String payData;
}
