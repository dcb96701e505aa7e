package com.lorlavan.tpvvinapplibrary;

/**
 * Configuración de la librería de pago, global al proceso. La licencia es el secreto del comercio
 * que firma las peticiones: la da quien llama (opción appLicense), nunca la librería.
 */
public final class TPVVConfiguration {
    private static String accountType;
    private static String amount;
    private static String currency;
    private static String description;
    private static String environment;
    private static String extraParams;
    private static String fuc;
    private static String group;
    private static String identifier;
    private static String language;
    private static String license;
    private static String merchantData;
    private static String merchantDescriptor;
    private static String merchantName;
    private static String merchantUrl;
    private static String module;
    private static String operationType;
    private static String order;
    /** Set by TPVV from the context, or by the script (PaymentManager.SetPackageName, by reflection). */
    static String packageName;
    private static String partialPayment;
    private static String paymentMethods;
    private static String prepaidCard;
    private static String progressBarColor;
    private static String resultAlertButtonColor;
    private static String resultAlertTextButtonKo;
    private static String resultAlertTextButtonOk;
    private static String resultAlertTextKo;
    private static String resultAlertTextOk;
    private static String shippingAddressPyp;
    private static String sumTotal;
    private static String taxReference;
    private static String terminal;
    private static String titular;
    private static String urlKO;
    private static String urlOK;
    private static boolean enableRedirection;
    private static boolean enableResultAlert;
    /** Scheme, host and port that replace the environment's gateway host, e.g. "https://127.0.0.1:8443". */
    private static String gatewayUrl;

    public static String getAccountType() {
        return accountType;
    }

    public static String getAmount() {
        return amount;
    }

    public static void setAmount(String amount) {
        TPVVConfiguration.amount = amount;
    }

    public static String getCurrency() {
        return currency;
    }

    public static void setCurrency(String currency) {
        TPVVConfiguration.currency = currency;
    }

    public static String getDescription() {
        return description;
    }

    public static void setDescription(String description) {
        TPVVConfiguration.description = description;
    }

    public static String getEnvironment() {
        return environment;
    }

    public static void setEnvironment(String environment) {
        TPVVConfiguration.environment = environment;
    }

    public static String getExtraParams() {
        return extraParams;
    }

    public static void setExtraParams(String extraParams) {
        TPVVConfiguration.extraParams = extraParams;
    }

    public static String getFuc() {
        return fuc;
    }

    public static void setFuc(String fuc) {
        TPVVConfiguration.fuc = fuc;
    }

    public static String getGroup() {
        return group;
    }

    public static String getIdentifier() {
        return identifier;
    }

    public static void setIdentifier(String identifier) {
        TPVVConfiguration.identifier = identifier;
    }

    public static String getLanguage() {
        return language;
    }

    public static String getLicense() {
        return license;
    }

    public static void setLicense(String license) {
        TPVVConfiguration.license = license;
    }

    public static String getMerchantData() {
        return merchantData;
    }

    public static String getMerchantDescriptor() {
        return merchantDescriptor;
    }

    public static String getMerchantName() {
        return merchantName;
    }

    public static String getMerchantUrl() {
        return merchantUrl;
    }

    public static String getModule() {
        return module;
    }

    public static String getOperationType() {
        return operationType;
    }

    public static void setOperationType(String operationType) {
        TPVVConfiguration.operationType = operationType;
    }

    public static String getOrder() {
        return order;
    }

    public static void setOrder(String order) {
        TPVVConfiguration.order = order;
    }

    public static String getPackageName() {
        return packageName;
    }

    public static String getPartialPayment() {
        return partialPayment;
    }

    public static String getPaymentMethods() {
        return paymentMethods;
    }

    public static String getPrepaidCard() {
        return prepaidCard;
    }

    public static String getProgressBarColor() {
        return progressBarColor;
    }

    public static String getResultAlertButtonColor() {
        return resultAlertButtonColor;
    }

    public static String getResultAlertTextButtonKo() {
        return resultAlertTextButtonKo;
    }

    public static String getResultAlertTextButtonOk() {
        return resultAlertTextButtonOk;
    }

    public static String getResultAlertTextKo() {
        return resultAlertTextKo;
    }

    public static String getResultAlertTextOk() {
        return resultAlertTextOk;
    }

    public static String getShippingAddressPyp() {
        return shippingAddressPyp;
    }

    public static String getSumTotal() {
        return sumTotal;
    }

    public static String getTaxReference() {
        return taxReference;
    }

    public static String getTerminal() {
        return terminal;
    }

    public static void setTerminal(String terminal) {
        TPVVConfiguration.terminal = terminal;
    }

    public static String getTitular() {
        return titular;
    }

    public static String getUrlKO() {
        return urlKO;
    }

    public static String getUrlOK() {
        return urlOK;
    }

    public static boolean isEnableRedirection() {
        return enableRedirection;
    }

    public static boolean isEnableResultAlert() {
        return enableResultAlert;
    }

    public static String getGatewayUrl() {
        return gatewayUrl;
    }

    public static void setGatewayUrl(String gatewayUrl) {
        TPVVConfiguration.gatewayUrl = gatewayUrl;
    }

    /**
     * Returns the environment URL with its scheme, host and port replaced by the configured gateway
     * address; without one, or for an empty URL (unknown environment), the URL is returned as is.
     */
    public static String toGatewayUrl(String url) {
        if (gatewayUrl == null || url.isEmpty()) {
            return url;
        }
        return gatewayUrl + url.substring(url.indexOf("/sis/"));
    }
}
