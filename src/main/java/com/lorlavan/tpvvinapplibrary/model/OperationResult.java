package com.lorlavan.tpvvinapplibrary.model;

import com.google.gson.annotations.SerializedName;

/** Datos de la operación que la pasarela devuelve en la URL de vuelta (Ds_MerchantParameters). */
public final class OperationResult {

    @SerializedName("Ds_Date")
    private String date;
    @SerializedName("Ds_Hour")
    private String hour;
    @SerializedName("Ds_SecurePayment")
    private String securePayment;
    @SerializedName("Ds_Amount")
    private String amount;
    @SerializedName("Ds_Currency")
    private String currency;
    @SerializedName("Ds_Order")
    private String order;
    @SerializedName("Ds_MerchantCode")
    private String merchantCode;
    @SerializedName("Ds_Terminal")
    private String terminal;
    @SerializedName("Ds_Response")
    private String responseCode;
    @SerializedName("Ds_TransactionType")
    private String transactionType;
    @SerializedName("Ds_MerchantData")
    private String merchantData;
    @SerializedName("Ds_AuthorisationCode")
    private String authorisationCode;
    @SerializedName("Ds_CardNumber")
    private String cardNumber;
    @SerializedName("Ds_ExpiryDate")
    private String expiryDate;
    @SerializedName("Ds_Merchant_Identifier")
    private String identifier;
    @SerializedName("Ds_Language")
    private String language;
    @SerializedName("Ds_Card_Country")
    private String cardCountry;
    @SerializedName("Ds_Card_Brand")
    private String cardBrand;

    /** Sent next to the parameters (Ds_Signature), not inside them. */
    private transient String signature;

    /** The whole decoded parameter text, so keys without a field above are not lost. */
    public transient String extraParams;

    public String getDate() {
        return date;
    }

    public String getHour() {
        return hour;
    }

    public String getSecurePayment() {
        return securePayment;
    }

    public String getAmount() {
        return amount;
    }

    public String getCurrency() {
        return currency;
    }

    public String getOrder() {
        return order;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public String getTerminal() {
        return terminal;
    }

    public String getResponseCode() {
        return responseCode;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getMerchantData() {
        return merchantData;
    }

    public String getAuthorisationCode() {
        return authorisationCode;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getLanguage() {
        return language;
    }

    public String getCardCountry() {
        return cardCountry;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
