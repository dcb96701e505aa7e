package com.lorlavan.tpvvinapplibrary.network;

/** Dependencias de las operaciones de pago. */
public final class ComponentHolder {

    public final HttpClient httpClient;

    private ComponentHolder(HttpClient httpClient) {
        this.httpClient = httpClient;
    }

    public static ComponentHolder of(HttpClient httpClient) {
        return new ComponentHolder(httpClient);
    }

    /** Recibe la respuesta ya leída de la pasarela, o el error. */
    public interface PaymentListener<S, E> {
        void onSuccess(S response);

        void onFailure(E error);
    }
}
