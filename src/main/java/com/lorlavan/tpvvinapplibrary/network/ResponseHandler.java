package com.lorlavan.tpvvinapplibrary.network;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.request2.PaymentRequestTask;
import com.lorlavan.tpvvinapplibrary.response.GenericDirectPaymentResponse;
import com.lorlavan.tpvvinapplibrary.response2.ApiResponse;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Lee la respuesta de la pasarela y la entrega: a la tarea de firma (PaymentRequestTask) o al
 * listener del pago directo.
 */
public final class ResponseHandler {

    public final PaymentRequestTask task;
    public final ComponentHolder.PaymentListener<GenericDirectPaymentResponse, ErrorResponse> listener;

    public ResponseHandler(PaymentRequestTask task) {
        this.task = task;
        this.listener = null;
    }

    public ResponseHandler(ComponentHolder.PaymentListener<GenericDirectPaymentResponse, ErrorResponse> listener) {
        this.task = null;
        this.listener = listener;
    }

    /**
     * The signature request succeeds only with code "0"; its result then carries the response
     * text. Any other code is reported as an error with the gateway's code and description.
     */
    public void handle(JSONObject response) {
        String json = response.toString();
        try {
            if (listener != null) {
                listener.onSuccess(new Gson().fromJson(json, GenericDirectPaymentResponse.class));
                return;
            }
            ApiResponse apiResponse = new Gson().fromJson(json, ApiResponse.class);
            if ("0".equals(apiResponse.getCode())) {
                task.listener.onSuccess(new PaymentRequestTask.PaymentResult(json.getBytes(StandardCharsets.UTF_8)));
            } else {
                handle(new ErrorResponse(apiResponse.getCode(), apiResponse.getDescription()));
            }
        } catch (JsonParseException e) {
            handle(new ErrorResponse("5548", "MAPPING_ERROR"));
        }
    }

    public void handle(ErrorResponse error) {
        if (listener != null) {
            listener.onFailure(error);
        } else {
            task.listener.onError(new PaymentRequestTask.PaymentResult(error));
        }
    }
}
