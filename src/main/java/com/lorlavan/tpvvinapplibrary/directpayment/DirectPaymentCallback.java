/*
 * Turns the gateway's reply to a direct payment into a DirectPaymentResult and hands it to the
 * listener of the request that started it. Transport failures go straight to onError. A parsed
 * reply reaches onSuccess only when it passes every check in onSuccess; otherwise it goes to
 * onError with an ErrorResponse built from the reply.
 */
package com.lorlavan.tpvvinapplibrary.directpayment;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.network.ComponentHolder;
import com.lorlavan.tpvvinapplibrary.response.GenericDirectPaymentResponse;

/** Callback de respuesta de pago directo. */
public final class DirectPaymentCallback implements ComponentHolder.PaymentListener<GenericDirectPaymentResponse, ErrorResponse> {

    /**
     * The request whose listener receives every result; execute creates one callback per call and
     * passes itself in here.
     */
    public final DirectPaymentRequest sender;

    public DirectPaymentCallback(DirectPaymentRequest sender) {
        this.sender = sender;
    }

    @Override
    public void onFailure(final ErrorResponse errorResponse) {
        DirectPaymentRequest.DirectPaymentResult result = new DirectPaymentRequest.DirectPaymentResult(errorResponse);
        sender.listener.onError(result);
    }

    @Override
    public void onSuccess(final GenericDirectPaymentResponse serverResponse) {

        // Success needs all four conditions: top-level code "0", a datosRespuesta block, a
        // Ds_Response that parses to 0..99, and a non-empty authorisation code. For example, code
        // "0" with Ds_Response "0190" fails the range test. Because the inner test below passes
        // whenever the code is "0" and data is present, it yields error code "78" carrying "0190".
        if ("0".equals(serverResponse.getCode()) && serverResponse.getResponseData() != null &&
                DirectPaymentRequest.isValidCode(sender, serverResponse.getResponseData().getResponse()) &&
                !serverResponse.getResponseData().getAuthorisationCode().isEmpty()) {

            DirectPaymentRequest.DirectPaymentResult result = new DirectPaymentRequest.DirectPaymentResult(serverResponse.getResponseData());
            sender.listener.onSuccess(result); //SUCCESS

        } else {
            DirectPaymentRequest.DirectPaymentResult result;
            // No se pasa ningún código, por lo que esta comprobación nunca es válida
            if ("0".equals(serverResponse.getCode()) && serverResponse.getResponseData() != null && !DirectPaymentRequest.isValidCode(sender, null)) {
                result = new DirectPaymentRequest.DirectPaymentResult(new ErrorResponse("78", serverResponse.getResponseData().getResponse()));
            } else {
                // Reached when the code is not "0" or datosRespuesta is missing; the server's own
                // code and desc are passed on unchanged.
                result = new DirectPaymentRequest.DirectPaymentResult(new ErrorResponse(serverResponse.getCode(), serverResponse.getDescription()));
            }
            sender.listener.onError(result); //ERROR
        }
    }
}
