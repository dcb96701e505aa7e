/*
 * Holds the card values read by EmvCardReader as an immutable object that extends Rhino's
 * BaseFunction. Values are set once through ScriptEmvCardBuilder and read back through getters
 * marked @ScriptAllowed, while calling the object itself always throws. toString renders the
 * non-empty values, with captions for label, holder name and expiry.
 */
package com.pelvera.android.nfc.emv;

import android.text.TextUtils;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.annotations.ScriptAllowed;

import java.util.Date;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

@ScriptAllowed
public final class ScriptEmvCard extends BaseFunction {

    public final String aid;
    public final String label;
    public final String pan;
    public final String cardHolderName;
    public final Date expirationDate;

    /**
     * XOneJavascript.addFunctions is called only after every field is assigned, so it receives a
     * fully set object.
     */
    public ScriptEmvCard(final String aid, final String label, final String pan, final String cardHolderName, final Date expirationDate) {
        this.aid = aid;
        this.label = label;
        this.pan = pan;
        this.cardHolderName = cardHolderName;
        this.expirationDate = expirationDate;
        XOneJavascript.addFunctions(this);
    }

    @Override
    public Object call(final Context context, final Scriptable scriptable, final Scriptable scriptable1, final Object[] objects) {
        throw new UnsupportedOperationException("Cannot instantiate objects of type ScriptPaymentCard");
    }

    @ScriptAllowed
    public String getAid() {
        return aid;
    }

    @ScriptAllowed
    public String getCardHolderName() {
        return cardHolderName;
    }

    @ScriptAllowed
    public Date getExpirationDate() {
        return expirationDate;
    }

    @ScriptAllowed
    public String getLabel() {
        return label;
    }

    @ScriptAllowed
    public String getPan() {
        return pan;
    }

    /**
     * Starts with a fixed heading; label, holder name and expiry go on their own lines with
     * captions, while aid and pan are appended straight after the previous text. Null or empty
     * strings and a null date are left out.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("PaymentCard object.");

        if (!TextUtils.isEmpty(aid)) {
            sb
                    .append("")
                    .append(aid);
        }

        if (!TextUtils.isEmpty(label)) {
            sb
                    .append("\n")
                    .append("Label: ")
                    .append(label);
        }

        if (!TextUtils.isEmpty(pan)) {
            sb
                    .append("")
                    .append(pan);
        }

        if (!TextUtils.isEmpty(cardHolderName)) {
            sb
                    .append("\n")
                    .append("Card holder name: ")
                    .append(cardHolderName);
        }

        if (expirationDate != null) {
            sb
                    .append("\n")
                    .append("Expiration date: ")
                    .append(expirationDate);
        }

        return sb.toString();
    }

    /**
     * Mutable builder whose setters return the builder for chaining; any field left unset reaches
     * the card as null.
     */
    public static class ScriptEmvCardBuilder {
        public String aid;
        public String label;
        public String pan;
        public String cardHolderName;
        public Date expirationDate;

        public ScriptEmvCardBuilder() {
        }

        public ScriptEmvCard build() {
            return new ScriptEmvCard(aid, label, pan, cardHolderName, expirationDate);
        }

        public ScriptEmvCardBuilder setAid(final String aid) {
            this.aid = aid;
            return this;
        }

        public ScriptEmvCardBuilder setCardHolderName(final String cardHolderName) {
            this.cardHolderName = cardHolderName;
            return this;
        }

        public ScriptEmvCardBuilder setExpirationDate(final Date expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        public ScriptEmvCardBuilder setLabel(final String label) {
            this.label = label;
            return this;
        }

        public ScriptEmvCardBuilder setPan(final String pan) {
            this.pan = pan;
            return this;
        }
    }
}
