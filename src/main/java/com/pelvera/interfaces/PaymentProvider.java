package com.pelvera.interfaces;

import com.pelvera.annotations.ScriptAllowed;

/**
 * Every call takes untyped varargs, so each provider defines its own argument order and types. An
 * empty call also compiles. paymentWithReference is deprecated in favour of
 * requestPaymentReference.
 */
@ScriptAllowed
public interface PaymentProvider {

    /**
     * Sets up the provider.
     *
     * @param params contains the parameters needed by each provider for configuration.
     */
    @ScriptAllowed
    void setupProvider(final Object... params);

    /**
     * Performs the payment.
     *
     * @param params contains the parameters needed by each provider for payments.
     */
    @ScriptAllowed
    void payment(final Object... params);

    /**
     * Performs the payment and requests for reference.
     *
     * @param params contains the parameters needed by each provider for payments.
     */
    @Deprecated
    @ScriptAllowed
    void paymentWithReference(final Object... params);

    /**
     * Performs the payment request for reference.
     *
     * @param params contains the parameters needed by each provider for payments.
     */
    @ScriptAllowed
    void requestPaymentReference(final Object... params);
}
