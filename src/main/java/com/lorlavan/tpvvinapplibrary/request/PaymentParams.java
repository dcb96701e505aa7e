/*
 * Collects one payment request as nullable string fields, each filled only through its setter and
 * named for Gson by @SerializedName. toParamMap turns the object into the flat key-to-value map
 * that RequestEnvelope serializes, writing each non-null field under a literal key equal to its
 * annotation value and then laying extraParams over the result. Nothing is validated or formatted:
 * every value is passed on exactly as the caller set it, and there are no getters, so the map and
 * Gson reflection are the only ways the values are read.
 */
package com.lorlavan.tpvvinapplibrary.request;

import com.google.gson.annotations.SerializedName;

import java.util.HashMap;

public final class PaymentParams {
    /**
     * Each key is spelled twice, once in the annotation and once as a literal in toParamMap; a
     * rename has to change both, or Gson output and the form map will disagree.
     */
    @SerializedName("DS_MERCHANT_AMOUNT")
    private String amount;

    /**
     * The amount is kept as the caller's string with no numeric check; calling any setter with
     * null removes that key from the next toParamMap result.
     */
    public final void setAmount(String amount) {
        this.amount = amount;
    }

    @SerializedName("DS_MERCHANT_EXPIRYDATE")
    private String expiryDate;

    public final void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    @SerializedName("Ds_Merchant_MerchantName")
    private String merchantName;

    public final void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    @SerializedName("DS_MERCHANT_GROUP")
    private String group;

    public final void setGroup(String group) {
        this.group = group;
    }

    @SerializedName("DS_MERCHANT_PRODUCTDESCRIPTION")
    private String productDescription;

    public final void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    @SerializedName("DS_MERCHANT_IDENTIFIER")
    private String identifier;

    public final void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Unlike most keys this one has no MERCHANT part; both the annotation and toParamMap use
     * DS_CONSUMERLANGUAGE exactly.
     */
    @SerializedName("DS_CONSUMERLANGUAGE")
    private String consumerLanguage;

    public final void setConsumerLanguage(String consumerLanguage) {
        this.consumerLanguage = consumerLanguage;
    }

    @SerializedName("Ds_Merchant_ShippingAddressPyp")
    private String shippingAddress;

    public final void setShippingAddress(String shippingAddress) {
        this.shippingAddress = shippingAddress;
    }

    @SerializedName("DS_MERCHANT_ACCOUNTTYPE")
    private String accountType;

    public final void setAccountType(String accountType) {
        this.accountType = accountType;
    }

    @SerializedName("Ds_Merchant_PayMethods")
    private String payMethods;

    public final void setPayMethods(String payMethods) {
        this.payMethods = payMethods;
    }

    @SerializedName("DS_MERCHANT_SUMTOTAL")
    private String sumTotal;

    public final void setSumTotal(String sumTotal) {
        this.sumTotal = sumTotal;
    }

    @SerializedName("DS_MERCHANT_MERCHANTCODE")
    private String merchantCode;

    public final void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    @SerializedName("Ds_Merchant_Tax_Reference")
    private String taxReference;

    public final void setTaxReference(String taxReference) {
        this.taxReference = taxReference;
    }

    @SerializedName("DS_MERCHANT_CURRENCY")
    private String currency;

    public final void setCurrency(String currency) {
        this.currency = currency;
    }

    @SerializedName("Ds_Merchant_Titular")
    private String titular;

    public final void setTitular(String titular) {
        this.titular = titular;
    }

    @SerializedName("DS_MERCHANT_MERCHANTURL")
    private String merchantUrl;
    public final void setMerchantUrl(String merchantUrl) {
        this.merchantUrl = merchantUrl;
    }

    @SerializedName("DS_MERCHANT_URL_KO")
    private String urlKo;

    public final void setUrlKo(String urlKo) {
        this.urlKo = urlKo;
    }

    @SerializedName("DS_MERCHANT_CVV2")
    private String cvv2;

    public final void setCvv2(String cvv2) {
        this.cvv2 = cvv2;
    }

    @SerializedName("DS_MERCHANT_TERMINAL")
    private String terminal;

    public final void setTerminal(String terminal) {
        this.terminal = terminal;
    }

    @SerializedName("DS_MERCHANT_TRANSACTIONTYPE")
    private String transactionType;

    public final void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    @SerializedName("DS_MERCHANT_URL_OK")
    private String urlOk;

    public final void setUrlOk(String urlOk) {
        this.urlOk = urlOk;
    }

    @SerializedName("DS_MERCHANT_ORDER")
    private String order;

    public final void setOrder(String order) {
        this.order = order;
    }

    @SerializedName("DS_MERCHANT_PAN")
    private String pan;

    public final void setPan(String pan) {
        this.pan = pan;
    }

    @SerializedName("DS_MERCHANT_MERCHANTDATA")
    private String merchantData;

    public final void setMerchantData(String merchantData) {
        this.merchantData = merchantData;
    }

    @SerializedName("DS_MERCHANT_PARTIALPAYMENT")
    private String partialPayment;

    public final void setPartialPayment(String partialPayment) {
        this.partialPayment = partialPayment;
    }

    /**
     * The lowercase m in Ds_merchant is part of the key as written in both places, and map keys
     * are compared case-sensitively.
     */
    @SerializedName("Ds_merchant_MerchantDescriptor")
    private String merchantDescriptor;

    public final void setMerchantDescriptor(String merchantDescriptor) {
        this.merchantDescriptor = merchantDescriptor;
    }

    @SerializedName("Ds_Merchant_Module")
    private String module;

    public final void setModule(String module) {
        this.module = module;
    }

    @SerializedName("DS_MERCHANT_PREPAIDCARD")
    private String prepaidCard;

    public final void setPrepaidCard(String prepaidCard) {
        this.prepaidCard = prepaidCard;
    }

    @SerializedName("DS_MERCHANT_DIRECTPAYMENT")
    private String directPayment;

    public final void setDirectPayment(String directPayment) {
        this.directPayment = directPayment;
    }

    /**
     * Public and null until assigned. It has no annotation, so Gson would write it under the name
     * extraParams, while toParamMap merges its entries as top-level keys with no check against the
     * named fields.
     */
    public HashMap<String, String> extraParams;

    /**
     * Builds a new map on each call and leaves out null fields instead of writing null values, so
     * serializeMap, which calls contains on every value, never gets a null from a field. The order
     * of the checks below does not set output order, since HashMap iteration decides that.
     */
    public final HashMap<String, String> toParamMap() {
        HashMap<String, String> paramsMap = new HashMap<String, String>();

        // No two fields share a key, so the only overwrites come from extraParams at the end.
        if (this.merchantCode != null) {
            paramsMap.put("DS_MERCHANT_MERCHANTCODE", this.merchantCode);
        }

        if (this.terminal != null) {
            paramsMap.put("DS_MERCHANT_TERMINAL", this.terminal);
        }

        if (this.order != null) {
            paramsMap.put("DS_MERCHANT_ORDER", this.order);
        }

        if (this.amount != null) {
            paramsMap.put("DS_MERCHANT_AMOUNT", this.amount);
        }

        if (this.currency != null) {
            paramsMap.put("DS_MERCHANT_CURRENCY", this.currency);
        }

        if (this.pan != null) {
            paramsMap.put("DS_MERCHANT_PAN", this.pan);
        }

        if (this.cvv2 != null) {
            paramsMap.put("DS_MERCHANT_CVV2", this.cvv2);
        }

        if (this.expiryDate != null) {
            paramsMap.put("DS_MERCHANT_EXPIRYDATE", this.expiryDate);
        }

        if (this.identifier != null) {
            paramsMap.put("DS_MERCHANT_IDENTIFIER", this.identifier);
        }

        if (this.merchantUrl != null) {
            paramsMap.put("DS_MERCHANT_MERCHANTURL", this.merchantUrl);
        }

        if (this.urlOk != null) {
            paramsMap.put("DS_MERCHANT_URL_OK", this.urlOk);
        }

        if (this.urlKo != null) {
            paramsMap.put("DS_MERCHANT_URL_KO", this.urlKo);
        }

        if (this.productDescription != null) {
            paramsMap.put("DS_MERCHANT_PRODUCTDESCRIPTION", this.productDescription);
        }

        if (this.group != null) {
            paramsMap.put("DS_MERCHANT_GROUP", this.group);
        }

        if (this.merchantData != null) {
            paramsMap.put("DS_MERCHANT_MERCHANTDATA", this.merchantData);
        }

        if (this.transactionType != null) {
            paramsMap.put("DS_MERCHANT_TRANSACTIONTYPE", this.transactionType);
        }

        if (this.accountType != null) {
            paramsMap.put("DS_MERCHANT_ACCOUNTTYPE", this.accountType);
        }

        if (this.partialPayment != null) {
            paramsMap.put("DS_MERCHANT_PARTIALPAYMENT", this.partialPayment);
        }

        if (this.sumTotal != null) {
            paramsMap.put("DS_MERCHANT_SUMTOTAL", this.sumTotal);
        }

        if (this.prepaidCard != null) {
            paramsMap.put("DS_MERCHANT_PREPAIDCARD", this.prepaidCard);
        }

        if (this.directPayment != null) {
            paramsMap.put("DS_MERCHANT_DIRECTPAYMENT", this.directPayment);
        }

        if (this.consumerLanguage != null) {
            paramsMap.put("DS_CONSUMERLANGUAGE", this.consumerLanguage);
        }

        if (this.module != null) {
            paramsMap.put("Ds_Merchant_Module", this.module);
        }

        if (this.merchantName != null) {
            paramsMap.put("Ds_Merchant_MerchantName", this.merchantName);
        }

        if (this.titular != null) {
            paramsMap.put("Ds_Merchant_Titular", this.titular);
        }

        if (this.merchantDescriptor != null) {
            paramsMap.put("Ds_merchant_MerchantDescriptor", this.merchantDescriptor);
        }

        if (this.shippingAddress != null) {
            paramsMap.put("Ds_Merchant_ShippingAddressPyp", this.shippingAddress);
        }

        if (this.taxReference != null) {
            paramsMap.put("Ds_Merchant_Tax_Reference", this.taxReference);
        }

        if (this.payMethods != null) {
            paramsMap.put("Ds_Merchant_PayMethods", this.payMethods);
        }

        // Runs last so extra entries win: with setAmount("100") and extraParams mapping
        // DS_MERCHANT_AMOUNT to "200", the map holds 200. An empty extraParams leaves the field
        // entries unchanged.
        if (this.extraParams != null) {
            paramsMap.putAll(this.extraParams);
        }

        // The object keeps no reference to this map, so the caller may change it freely.
        return paramsMap;
    }

}
