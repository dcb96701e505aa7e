package com.lorlavan.tpvvinapplibrary;

/**
 * Base de las operaciones de la librería: execute recibe los datos de entrada y entrega el
 * resultado a listener, que PaymentComponents asigna antes de cada ejecución.
 */
public abstract class BaseRequest<A extends BaseRequest.RequestArgs, R extends BaseRequest.RequestResult> {

    public Listener<R> listener;

    public abstract void execute(A args);

    /** Datos de entrada de una operación. */
    public interface RequestArgs {
    }

    /** Resultado de una operación. */
    public interface RequestResult {
    }

    /** Recibe el resultado de la operación. */
    public interface Listener<R> {
        void onSuccess(R result);

        void onError(R result);
    }

    /** Recibe el resultado que PaymentComponents entrega de la operación. */
    public interface Callback {
        void onSuccess(Object result);

        void onFailure(Object result);
    }
}
