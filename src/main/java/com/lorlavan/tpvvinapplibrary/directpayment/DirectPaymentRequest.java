/*
 * Builds, signs and posts a direct card payment to the gateway. Only the card fields come from the
 * input; every other request field is read from the static TPVVConfiguration settings. execute
 * fills a PaymentParams, wraps it with the app package name in a RequestEnvelope, turns that into
 * a signed JSON object, picks the endpoint from the configured environment and posts it. Server
 * replies and local mapping or signing failures both reach the caller's listener through one
 * DirectPaymentCallback.
 */
package com.lorlavan.tpvvinapplibrary.directpayment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import com.lorlavan.tpvvinapplibrary.BaseRequest;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.TPVVConfiguration;
import com.lorlavan.tpvvinapplibrary.client.HttpClientImpl;
import com.lorlavan.tpvvinapplibrary.crypto.RequestSigner;
import com.lorlavan.tpvvinapplibrary.json.JsonUtil;
import com.lorlavan.tpvvinapplibrary.network.ComponentHolder;
import com.lorlavan.tpvvinapplibrary.network.HttpClient;
import com.lorlavan.tpvvinapplibrary.network.ResponseCallback;
import com.lorlavan.tpvvinapplibrary.network.ResponseHandler;
import com.lorlavan.tpvvinapplibrary.payment.PaymentRequestData;
import com.lorlavan.tpvvinapplibrary.request.PaymentParams;
import com.lorlavan.tpvvinapplibrary.request.RequestEnvelope;
import com.lorlavan.tpvvinapplibrary.response.DirectPaymentResponseData;
import com.lorlavan.tpvvinapplibrary.signature.SignedPayload;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/** Gestiona una solicitud de pago directo. */

public final class DirectPaymentRequest extends BaseRequest {

    /**
     * Supplies the HTTP client used to post; execute casts it to HttpClientImpl, so it must be
     * that type.
     */
    public final ComponentHolder connector;

    public DirectPaymentRequest(ComponentHolder connector) {
        this.connector = connector;
    }


    /**
     * A code is valid when it parses to an integer from 0 to 99 inclusive, so "0000" and "99" pass
     * while "0100" and null fail. A non-numeric string makes parseInt throw NumberFormatException,
     * which is not caught here.
     */
    public static Boolean isValidCode(DirectPaymentRequest request, String code) {
        if (code != null) {
            int c = Integer.parseInt(code);
            return ((0 <= c) && (c <= 99));
        }
        return false;
    }

    @Override
    public void execute(final BaseRequest.RequestArgs input) {
        // The cast means execute accepts only PaymentInput arguments; any other RequestArgs type
        // throws ClassCastException.
        PaymentInput paymentInput = (PaymentInput) input;
        ComponentHolder holder = this.connector;
        PaymentRequestData data = paymentInput.data;
        RequestEnvelope body = new RequestEnvelope();
        PaymentParams parameters = new PaymentParams();
        // Los datos de tarjeta solo se envían si no hay un identificador ya guardado
        if (TPVVConfiguration.getIdentifier() != null && TPVVConfiguration.getIdentifier().equals("REQUIRED")
                || TPVVConfiguration.getIdentifier() == null) {
            // The identifier value "REQUIRED" counts as no identifier here. With the identifier
            // null or "REQUIRED", PAN, expiry date and CVV2 are sent; with any other identifier,
            // none of them are.
            parameters.setPan(data.cardNumber);
            parameters.setExpiryDate(data.expiryDate);
            parameters.setCvv2(data.cvv);
        }
        // These settings are read at call time, so the request carries whatever TPVVConfiguration
        // holds at the moment execute runs.
        parameters.setMerchantCode(TPVVConfiguration.getFuc());
        parameters.setTerminal(TPVVConfiguration.getTerminal());
        parameters.setOrder(TPVVConfiguration.getOrder());
        parameters.setTransactionType(TPVVConfiguration.getOperationType());
        parameters.setAmount(TPVVConfiguration.getAmount());
        parameters.setIdentifier(TPVVConfiguration.getIdentifier());
        parameters.setProductDescription(TPVVConfiguration.getDescription());
        parameters.setGroup(TPVVConfiguration.getGroup());
        parameters.setCurrency(TPVVConfiguration.getCurrency());
        parameters.setAccountType(TPVVConfiguration.getAccountType());
        parameters.setMerchantUrl(TPVVConfiguration.getMerchantUrl());
        parameters.setUrlOk(TPVVConfiguration.getUrlOK());
        parameters.setUrlKo(TPVVConfiguration.getUrlKO());
        parameters.setConsumerLanguage(TPVVConfiguration.getLanguage());
        parameters.setPayMethods(TPVVConfiguration.getPaymentMethods());
        parameters.setMerchantName(TPVVConfiguration.getMerchantName());
        parameters.setTitular(TPVVConfiguration.getTitular());
        parameters.setMerchantDescriptor(TPVVConfiguration.getMerchantDescriptor());
        parameters.setModule(TPVVConfiguration.getModule());
        parameters.setMerchantData(TPVVConfiguration.getMerchantData());
        parameters.setPrepaidCard(TPVVConfiguration.getPrepaidCard());
        parameters.setPartialPayment(TPVVConfiguration.getPartialPayment());
        parameters.setSumTotal(TPVVConfiguration.getSumTotal());
        parameters.setShippingAddress(TPVVConfiguration.getShippingAddressPyp());
        parameters.setTaxReference(TPVVConfiguration.getTaxReference());
        // Defaults to "true"; only the extra parameters below can turn it off.
        parameters.setDirectPayment("true");
        String extraParams = TPVVConfiguration.getExtraParams();
        JSONObject object = null;
        if (extraParams != null) {
            String extraParams1 = TPVVConfiguration.getExtraParams();
            if (extraParams1 != null) {
                // Once extra parameters are present, the payload is later built by
                // JsonUtil.toSignedJson from the form map instead of by Gson.
                parameters.extraParams = JsonUtil.parseParams(extraParams1);
            } else {
                parameters.extraParams = null;
            }
            try {
                // Only a DS_MERCHANT_DIRECTPAYMENT value equal to "false" in any letter case, such
                // as "False", switches the flag off. If the extra parameters are not a JSON object
                // or lack that key, the JSONException is caught and the earlier "true" stays.
                if (new JSONObject(TPVVConfiguration.getExtraParams()).getString("DS_MERCHANT_DIRECTPAYMENT")
                        .toLowerCase().equals("false")) {
                    parameters.setDirectPayment("false");
                } else {
                    parameters.setDirectPayment("true");
                }
            } catch (JSONException e) {
                // Sin indicador de pago directo en los parámetros extra
            }
        }
        body.setRequestData(parameters);
        body.setBundle(TPVVConfiguration.getPackageName());
        DirectPaymentCallback callback = new DirectPaymentCallback(this);
        try {
            if (body.getRequestData().extraParams != null) {
                object = JsonUtil.toSignedJson(body.toFormMap());
            } else {
                // Gson output is re-parsed through JSONObject, so the signed string is the
                // org.json rendering. The signature covers that string followed by the license,
                // and the same string travels beside it in SignedPayload.
                Gson gson = new GsonBuilder().create();
                String parametersJson = new JSONObject(gson.toJson(body, RequestEnvelope.class)).toString();
                String signature = RequestSigner.sign(parametersJson + TPVVConfiguration.getLicense());
                SignedPayload signedRequest = new SignedPayload(signature, parametersJson);
                Gson signedGson = new GsonBuilder().create();
                object = new JSONObject(signedGson.toJson(signedRequest, SignedPayload.class));
            }
        } catch (JSONException e) {
            // Local failures go through the same callback as server errors: the listener gets
            // onError with code "5548", and no request is sent.
            callback.onFailure(new ErrorResponse("5548", "MAPPING_ERROR"));
            return;
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            callback.onFailure(new ErrorResponse("5548", "ENCRYPTION_SIGNATURE_ERROR"));
            return;
        }
        HttpClient client = holder.httpClient;
        // Environments "3", "2", "1" and "0" each select a fixed endpoint. Any other value,
        // including null, leaves the URL empty before toGatewayUrl is applied.
        String environment = TPVVConfiguration.getEnvironment();
        // URL del entorno configurado
        String url = "3".equals(environment) ? "https://test.payments.example:25443/sis/virtualControllerV2/pagoVirtual"
                : "2".equals(environment) ? "https://payments.example/sis/virtualControllerV2/pagoVirtual"
                : "1".equals(environment) ? "https://integration.payments.example:25443/sis/virtualControllerV2/pagoVirtual"
                : "0".equals(environment) ? "https://dev.payments.example/sis/virtualControllerV2/pagoVirtual" : "";
        url = TPVVConfiguration.toGatewayUrl(url);
        // The DirectPaymentCallback is wrapped in a ResponseHandler and then a ResponseCallback
        // before being handed to post.
        ResponseHandler handler = new ResponseHandler(callback);
        ((HttpClientImpl) client).post(url, object, new ResponseCallback(handler));
    }


    /** Resultado de la operación de pago directo. */
    public static final class DirectPaymentResult implements BaseRequest.RequestResult {
        /**
         * Each constructor sets exactly one of error or response and leaves the other null, so
         * listeners can tell the outcome by which field is set.
         */
        public ErrorResponse error;
        public DirectPaymentResponseData response;

        public DirectPaymentResult(final DirectPaymentResponseData response) {
            this.response = response;
        }

        public DirectPaymentResult(final ErrorResponse error) {
            this.error = error;
        }
    }

    /** Datos de entrada para iniciar una operación de pago directo. */
    public static final class PaymentInput implements BaseRequest.RequestArgs {
        /**
         * Card number, expiry date and CVV read by execute; they are copied into the request only
         * when no stored identifier applies.
         */
        public PaymentRequestData data;
        public PaymentInput(final PaymentRequestData data) {
            this.data = data;
        }
    }

}
