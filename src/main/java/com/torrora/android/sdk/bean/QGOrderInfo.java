package com.torrora.android.sdk.bean;

/**
 * One purchase as the game asks for it; qkOrderNo is the SDK server's order number, set once
 * the server has made the order.
 */
public class QGOrderInfo {
    /**
     * The game fills these in before paying; none of them is checked for null here.
     */
    private String orderSubject;
    private String productOrderId;
    private String extrasParams;
    private String goodsId;
    private double amount;
    /**
     * Stays null until setQkOrderNo is called with the server's order number.
     */
    private String qkOrderNo;

    /** Payments of this SDK go through Google Play. */
    public String getPayType() {
        // A fixed value that no field changes, so every order reports the same pay type.
        return "googleplay";
    }

    public String getOrderSubject() {
        return orderSubject;
    }

    public void setOrderSubject(String orderSubject) {
        this.orderSubject = orderSubject;
    }

    public String getProductOrderId() {
        return productOrderId;
    }

    public void setProductOrderId(String productOrderId) {
        this.productOrderId = productOrderId;
    }

    public String getExtrasParams() {
        return extrasParams;
    }

    public void setExtrasParams(String extrasParams) {
        this.extrasParams = extrasParams;
    }

    public String getGoodsId() {
        return goodsId;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getQkOrderNo() {
        return qkOrderNo;
    }

    public void setQkOrderNo(String qkOrderNo) {
        this.qkOrderNo = qkOrderNo;
    }
}
