/*
 * Holds the datosRespuesta block of a direct payment reply, filled by Gson from the gateway's Ds_*
 * JSON keys through the SerializedName annotations. Every value stays a string exactly as the
 * server sent it, with no parsing or validation here. DirectPaymentCallback reads the response and
 * authorisation code to decide success, and on success passes the whole object to the listener.
 */
package com.lorlavan.tpvvinapplibrary.response;

import com.google.gson.annotations.SerializedName;

/**
 * There are no setters or constructors, so Gson alone fills the fields; a key absent from the
 * reply leaves its field null.
 */
public final class DirectPaymentResponseData {

    /**
     * Amount and currency arrive as strings, not numbers, so any arithmetic needs conversion by
     * the caller.
     */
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
    @SerializedName("Ds_Signature")
    private String signature;
    /**
     * Ds_Response decides the outcome: DirectPaymentCallback accepts it only when it parses to
     * 0..99, and when the top-level code is "0" but the checks fail, it becomes the message of
     * error "78".
     */
    @SerializedName("Ds_Response")
    private String response;
    @SerializedName("Ds_TransactionType")
    private String transactionType;
    /**
     * Must be non-empty for DirectPaymentCallback to report success.
     */
    @SerializedName("Ds_AuthorisationCode")
    private String authorisationCode;
    @SerializedName("Ds_SecurePayment")
    private String securePayment;
    @SerializedName("Ds_Language")
    private String language;
    @SerializedName("Ds_Card_Brand")
    private String cardBrand;
    @SerializedName("Ds_Card_Type")
    private String cardType;
    @SerializedName("Ds_MerchantData")
    private String merchantData;
    @SerializedName("Ds_Card_Country")
    private String cardCountry;
    @SerializedName("Ds_ExpiryDate")
    private String expiryDate;
    /**
     * Card number and expiry date have getters but are left out of toString.
     */
    @SerializedName("Ds_CardNumber")
    private String cardNumber;
    @SerializedName("Ds_Date")
    private String date;
    @SerializedName("Ds_Hour")
    private String hour;
    @SerializedName("Ds_Nsu")
    private String nsu;
    @SerializedName("Ds_Merchant_Identifier")
    private String merchantIdentifier;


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

    public String getResponse() {
        return response;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getAuthorisationCode() {
        return authorisationCode;
    }

    public String getSecurePayment() {
        return securePayment;
    }

    public String getLanguage() {
        return language;
    }

    public String getCardBrand() {
        return cardBrand;
    }

    public String getCardType() {
        return cardType;
    }

    public String getMerchantData() { return merchantData;  }

    public String getCardCountry() {
        return cardCountry;
    }

    public String getDate() {
        return date;
    }

    public String getHour() {
        return hour;
    }

    public String getSignature() {
        return signature;
    }

    public String getMerchantIdentifier() {
        return merchantIdentifier;
    }

    public String getCardNumber() { return cardNumber;  }

    public String getExpiryDate() {
        return expiryDate;
    }




    /**
     * Builds a debug string of most fields. Card number and expiry date are omitted, and the nsu
     * field, which has no getter, appears. The closing mapResponse and response entries are fixed
     * text and never reflect the object's state.
     */
    @Override
    public String toString() {
        return "DatosRespuestaDirectPayment{" +
                "responseAmount='" + amount + '\'' +
                ", responseCurrency='" + currency + '\'' +
                ", responseOrder='" + order + '\'' +
                ", responseMerchantCode='" + merchantCode + '\'' +
                ", responseTerminal='" + terminal + '\'' +
                ", responseResponse='" + response + '\'' +
                ", responseAuthorisationCode='" + authorisationCode + '\'' +
                ", responseTransactionType='" + transactionType + '\'' +
                ", responseSecurePayment='" + securePayment + '\'' +
                ", responseLanguage='" + language + '\'' +
                ", responseCardBrand='" + cardBrand + '\'' +
                ", responseCardType='" + cardType + '\'' +
                ", responseMerchantData='" + merchantData + '\'' +
                ", responseCardCountry='" + cardCountry + '\'' +
                ", responseDate='" + date + '\'' +
                ", responseHour='" + hour + '\'' +
                ", responseIdentifier='" + merchantIdentifier + '\'' +
                ", responseNSU='" + nsu + '\'' +
                ", responseSignature='" + signature + '\'' +
                ", mapResponse=null" +
                ", response='null'" +
                '}';
    }
}
