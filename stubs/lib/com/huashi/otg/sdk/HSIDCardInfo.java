// Stand-in for the Huashi OTG ID-card reader SDK (com.huashi.otg.sdk, a vendor jar no registry
// serves): the card data holder. HsOtgApi never reads a card, so every field stays empty.
package com.huashi.otg.sdk;

public class HSIDCardInfo {

    private String certType = "";
    private String idCard = "";
    private byte[] fpDate = new byte[0];
    private byte[] wltData = new byte[0];

    public byte[] getFpDate() {
        return fpDate;
    }

    public String getcertType() {
        return certType;
    }

    public String getIDCard() {
        return idCard;
    }

    public byte[] getwltdata() {
        return wltData;
    }
}
