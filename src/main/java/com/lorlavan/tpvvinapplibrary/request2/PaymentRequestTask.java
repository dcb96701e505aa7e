/*
 * Builds a payment request from the static TPVVConfiguration values, signs it, and posts it to the
 * gateway endpoint chosen by the configured environment. execute fills a PaymentParams, wraps it
 * in a PaymentRequest, and turns that into a signed JSON body by one of two paths, depending on
 * whether extra parameters were configured. It then posts the body through the HttpClient held in
 * components. Every outcome goes to a ResponseHandler bound to this task, including local mapping
 * or signing failures. PaymentResult carries either a response body or an error, and
 * PaymentRequestInput holds no data because execute reads all of its input from TPVVConfiguration.
 */
package com.lorlavan.tpvvinapplibrary.request2;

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
import com.lorlavan.tpvvinapplibrary.payment.PaymentRequest;
import com.lorlavan.tpvvinapplibrary.request.PaymentParams;
import com.lorlavan.tpvvinapplibrary.signature.SignedPayload;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementación del procesador de solicitudes de pago
 */
public final class PaymentRequestTask extends BaseRequest<
        PaymentRequestTask.PaymentRequestInput,
        PaymentRequestTask.PaymentResult> {
    /**
     * Las dependencias usadas por la implementación
     */
    public final ComponentHolder components;

    /**
     * @param components las dependencias usadas
     */
    public PaymentRequestTask(final ComponentHolder components) {
        // Only the httpClient of this holder is read, in execute.
        this.components = components;
    }

    /**
     * Este método hace los pasos necesarios para generar la llamada.
     *
     * @param args los datos necesarios para realizar la llamada.
     */
    @Override
    public final void execute(final PaymentRequestInput args) {
        // Mandatory fields are copied as they are, even when null. The optional ones further down
        // are set only when configured, so unset ones keep whatever default PaymentParams has.
        PaymentParams parameters = new PaymentParams();
        parameters.setMerchantCode(TPVVConfiguration.getFuc());
        parameters.setTransactionType(TPVVConfiguration.getOperationType());
        parameters.setTerminal(TPVVConfiguration.getTerminal());
        if (TPVVConfiguration.getUrlOK() != null) {
            parameters.setUrlOk(TPVVConfiguration.getUrlOK());
        } else {
            // Placeholder values stand in when no OK or KO redirect URL is configured.
            parameters.setUrlOk("REDIR_URL_OK");
        }
        if (TPVVConfiguration.getUrlKO() != null) {
            parameters.setUrlKo(TPVVConfiguration.getUrlKO());
        } else {
            parameters.setUrlKo("REDIR_URL_KO");
        }
        parameters.setAmount(TPVVConfiguration.getAmount());
        parameters.setCurrency(TPVVConfiguration.getCurrency());
        parameters.setOrder(TPVVConfiguration.getOrder());
        if (TPVVConfiguration.getExtraParams() != null) {
            // The extra params are parsed into extraParams here and are also inspected below for
            // the direct-payment flag. A non-null extraParams later switches signing to the
            // map-based path.
            parameters.extraParams = JsonUtil.parseParams(TPVVConfiguration.getExtraParams());
        } else {
            parameters.extraParams = null;
        }
        // Direct payment defaults to "false" and changes only when the extra params JSON holds
        // DS_MERCHANT_DIRECTPAYMENT. The value is lowercased first, so "TRUE" becomes "true",
        // while any other text such as "yes" leaves "false".
        parameters.setDirectPayment("false");
        if (TPVVConfiguration.getExtraParams() != null) {
            try {
                // A malformed extra params string and a missing key both raise JSONException,
                // which is swallowed so the default stays in place.
                JSONObject json = new JSONObject(TPVVConfiguration.getExtraParams());
                String directPayment = json.getString("DS_MERCHANT_DIRECTPAYMENT").toLowerCase();

                if (directPayment.equals("false")) {
                    parameters.setDirectPayment("false");
                } else if (directPayment.equals("true")) {
                    parameters.setDirectPayment("true");
                }
            } catch (JSONException e) {
                // sin DS_MERCHANT_DIRECTPAYMENT se mantiene "false"
            }
        }

        if (TPVVConfiguration.getLanguage() != null) {
            parameters.setConsumerLanguage(TPVVConfiguration.getLanguage());
        }
        if (TPVVConfiguration.getMerchantUrl() != null) {
            parameters.setMerchantUrl(TPVVConfiguration.getMerchantUrl());
        }
        if (TPVVConfiguration.getMerchantDescriptor() != null) {
            parameters.setMerchantDescriptor(TPVVConfiguration.getMerchantDescriptor());
        }
        if (TPVVConfiguration.getGroup() != null) {
            parameters.setGroup(TPVVConfiguration.getGroup());
        }
        if (TPVVConfiguration.getIdentifier() != null) {
            parameters.setIdentifier(TPVVConfiguration.getIdentifier());
        }
        if (TPVVConfiguration.getPaymentMethods() != null) {
            parameters.setPayMethods(TPVVConfiguration.getPaymentMethods());
        }
        if (TPVVConfiguration.getMerchantName() != null) {
            parameters.setMerchantName(TPVVConfiguration.getMerchantName());
        }
        if (TPVVConfiguration.getMerchantData() != null) {
            parameters.setMerchantData(TPVVConfiguration.getMerchantData());
        }
        if (TPVVConfiguration.getTitular() != null) {
            parameters.setTitular(TPVVConfiguration.getTitular());
        }
        if (TPVVConfiguration.getDescription() != null) {
            parameters.setProductDescription(TPVVConfiguration.getDescription());
        }

        // Terminal and merchant code are set both inside the parameters and on the request wrapper
        // itself.
        PaymentRequest request = new PaymentRequest();
        request.setParameters(parameters);
        request.setTerminal(TPVVConfiguration.getTerminal());
        request.setFuc(TPVVConfiguration.getFuc());
        request.setBundle(TPVVConfiguration.getPackageName());

        // create response handler
        ResponseHandler responseHandler = new ResponseHandler(this);

        // post is later called on this client cast to HttpClientImpl, so the holder must supply
        // that implementation or the cast throws ClassCastException.
        final HttpClient httpClient = this.components.httpClient;

        // sign
        JSONObject jsonRequest = null;

        try {
            // With extra params, JsonUtil signs the map form of the request; otherwise the request
            // is serialized with Gson and signed here.
            if (request.getParameters().extraParams != null) {
                jsonRequest = JsonUtil.toSignedJson(request.toMap());
            } else {
                Gson requestGson = new GsonBuilder().create();
                new JSONObject();
                requestGson.toJson(request, PaymentRequest.class);
                // Round-tripping the Gson output through JSONObject yields the one string that is
                // both signed and embedded in the payload, so the signature and the payload text
                // match.
                String requestJson = new JSONObject(requestGson.toJson(request, PaymentRequest.class)).toString();

                // The signature covers the request JSON with the configured license appended (for
                // example "{...}" followed by the license), while the payload keeps the JSON
                // alone.
                SignedPayload payload = new SignedPayload(
                        RequestSigner.sign(requestJson + TPVVConfiguration.getLicense()),
                        requestJson);

                Gson payloadGson = new GsonBuilder().create();
                new JSONObject();
                payloadGson.toJson(payload, SignedPayload.class);
                // The serialized SignedPayload becomes the POST body.
                jsonRequest = new JSONObject(payloadGson.toJson(payload, SignedPayload.class));
            }
        } catch (JSONException e) {
            // Failures are reported through the same handler as network responses, and the early
            // return means no request is sent.
            responseHandler.handle(new ErrorResponse("5548", "MAPPING_ERROR"));
            return;
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            responseHandler.handle(new ErrorResponse("5548", "ENCRYPTION_SIGNATURE_ERROR"));
            return;
        }

        // select url
        String url = "";
        // Each known environment code selects a host. Any other value, including null, leaves url
        // empty before toGatewayUrl.
        String environment = TPVVConfiguration.getEnvironment();
        if ("3".equals(environment)) {
            url = "https://test.gateway.example:25443/sis/virtualControllerV2/generaFirmaPagoVirtual";
        } else if ("2".equals(environment)) {
            url = "https://gateway.example/sis/virtualControllerV2/generaFirmaPagoVirtual";
        } else if ("1".equals(environment)) {
            url = "https://int.gateway.example:25443/sis/virtualControllerV2/generaFirmaPagoVirtual";
        } else if ("0".equals(environment)) {
            url = "https://dev.gateway.example/sis/virtualControllerV2/generaFirmaPagoVirtual";
        }
        // The selected address, empty or not, passes through toGatewayUrl before it is used, for
        // every environment.
        url = TPVVConfiguration.toGatewayUrl(url);

        // call
        final ResponseCallback responseCallback = new ResponseCallback(responseHandler);

        ((HttpClientImpl) httpClient).post(url, jsonRequest, responseCallback);
    }

    /**
     * Resultado de la operación
     */
    public static final class PaymentResult
            implements RequestResult {
        /**
         * El placeholder de error
         */
        public ErrorResponse error;
        /**
         * La respuesta de la llamada.
         */
        public byte[] body;

        /**
         * Constructor.
         *
         * @param body la respuesta de la llamada.
         */
        public PaymentResult(final byte[] body) {
            // Each instance runs only one of these constructors, so the field it does not set
            // stays null.
            this.body = body;
        }

        /**
         * Constructor.
         *
         * @param error el objeto de error.
         */
        public PaymentResult(final ErrorResponse error) {
            this.error = error;
        }
    }

    /**
     * Datos de entrada de la operación
     */
    public static final class PaymentRequestInput
            implements RequestArgs {
    }
}
