package com.lorlavan.tpvvinapplibrary;

/** Recibe el resultado de un pago: OK con los datos de la operación o KO con el error. */
public interface IPaymentResult {

    void paymentResultOK(ResultResponse result);

    void paymentResultKO(ErrorResponse errorResponse);
}
