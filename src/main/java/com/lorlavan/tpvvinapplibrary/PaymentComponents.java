package com.lorlavan.tpvvinapplibrary;

/** Ejecuta las operaciones de la librería y entrega su resultado al callback. */
public final class PaymentComponents {

    private static PaymentComponents instance;

    public static PaymentComponents getInstance() {
        if (instance == null) {
            instance = new PaymentComponents();
        }
        return instance;
    }

    /**
     * Runs the request on the calling thread. Requests that go to the network answer later, on
     * the main thread.
     */
    public <A extends BaseRequest.RequestArgs, R extends BaseRequest.RequestResult> void execute(
            final BaseRequest<A, R> request, final A args, final BaseRequest.Callback callback) {
        request.listener = new BaseRequest.Listener<R>() {
            @Override
            public void onSuccess(R result) {
                callback.onSuccess(result);
            }

            @Override
            public void onError(R result) {
                callback.onFailure(result);
            }
        };
        request.execute(args);
    }
}
