/*
 * Answer of requestPay: trx_id, the same parameter VerifyGooglePay takes, plus amount and
 * buy_status, all strings.
 */
package com.syvetor.swindr.model;

public class OrderInfo {

    public String trx_id;
    public String amount;
    public String buy_status;
}
