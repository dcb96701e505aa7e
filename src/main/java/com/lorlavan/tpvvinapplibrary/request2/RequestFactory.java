package com.lorlavan.tpvvinapplibrary.request2;

import android.net.Uri;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import com.lorlavan.tpvvinapplibrary.BaseRequest;
import com.lorlavan.tpvvinapplibrary.ErrorResponse;
import com.lorlavan.tpvvinapplibrary.model.OperationResult;

import java.nio.charset.StandardCharsets;

/**
 * Lee el resultado de la operación de la URL de vuelta (OK/KO) a la que la pasarela redirige el
 * WebView: Ds_MerchantParameters (JSON en Base64) y Ds_Signature.
 */
public final class RequestFactory extends BaseRequest<
        RequestFactory.UrlRequest,
        RequestFactory.Result> {

    /**
     * A response code from 0 to 99 is a paid operation; any other code, or a URL without
     * parameters, is reported as an error.
     */
    @Override
    public final void execute(final UrlRequest args) {
        final Uri uri = Uri.parse(args.url);
        final String parameters = uri.getQueryParameter("Ds_MerchantParameters");
        if (parameters == null) {
            listener.onError(new Result(new ErrorResponse("5548",
                    "No se pudo realizar la operaci\u00f3n: la pasarela no devolvi\u00f3 datos.")));
            return;
        }

        final OperationResult operation;
        final String json;
        try {
            // Query decoding turns '+' into a space; both Base64 alphabets are accepted
            final String base64 = parameters.replace(' ', '+').replace('-', '+').replace('_', '/');
            json = new String(Base64.decode(base64, Base64.DEFAULT), StandardCharsets.UTF_8);
            operation = new Gson().fromJson(json, OperationResult.class);
        } catch (IllegalArgumentException | JsonParseException e) {
            listener.onError(new Result(new ErrorResponse("5548", "MAPPING_ERROR")));
            return;
        }
        if (operation == null) {
            listener.onError(new Result(new ErrorResponse("5548", "MAPPING_ERROR")));
            return;
        }
        operation.extraParams = json;
        operation.setSignature(uri.getQueryParameter("Ds_Signature"));

        int code = -1;
        try {
            code = Integer.parseInt(operation.getResponseCode());
        } catch (NumberFormatException e) {
            // Sin código de respuesta: la operación no está pagada
        }
        if (0 <= code && code <= 99) {
            listener.onSuccess(new Result(operation));
        } else {
            listener.onError(new Result(new ErrorResponse(operation.getResponseCode(),
                    "Operaci\u00f3n denegada")));
        }
    }

    /** Datos de entrada: la URL de vuelta. */
    public static final class UrlRequest implements RequestArgs {
        public final String url;

        public UrlRequest(final String url) {
            this.url = url;
        }
    }

    /** Resultado: la operación pagada, o el error. */
    public static final class Result implements RequestResult {
        public OperationResult operation;
        public ErrorResponse error;

        public Result(final OperationResult operation) {
            this.operation = operation;
        }

        public Result(final ErrorResponse error) {
            this.error = error;
        }
    }
}
