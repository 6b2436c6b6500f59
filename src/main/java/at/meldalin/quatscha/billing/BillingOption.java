package at.meldalin.quatscha.billing;

import java.io.Serializable;

/**
 * One selectable option of a BillingObject, filled field by field by BillingObject.read(). Which
 * fields are set depends on the object's type: productId and subscription only for type 1 (market
 * billing), smsNumber and smsText only for types 3 and 5 (premium SMS), billingCode only for types
 * 7, 8, 9 and 15, and amount, currency, priceLabel and periodLabel only for types 1, 2 and 10 to 14.
 * Fields of other types stay null or false.
 */
public class BillingOption implements Serializable
{
    private static final long serialVersionUID = -3785047395513641370L;

    public String id;
    public String title;
    public String price;
    public String description;
    public boolean preselected;

    public String billingCode;

    public String productId;
    public boolean subscription;

    public String smsNumber;
    public String smsText;

    public String amount;
    public String currency;
    public String priceLabel;
    public String periodLabel;
}
