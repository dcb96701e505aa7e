package com.lorlavan.tpvvinapplibrary.payment;

/** Datos de tarjeta de un pago directo. */
public final class PaymentRequestData {

    public final String cardNumber;
    public final String expiryDate;
    public final String cvv;

    public PaymentRequestData(String cardNumber, String expiryDate, String cvv) {
        this.cardNumber = cardNumber;
        this.expiryDate = expiryDate;
        this.cvv = cvv;
    }
}
