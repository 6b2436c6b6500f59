package at.meldalin.quatscha.billing;

public class BillingConstants
{
    /**
     * Constant order fixes ordinal values; reordering changes what ordinal() returns.
     */
    public static enum PurchaseState
    {
        /** This state indicates that the order has been purchased. */
        PURCHASED,

        /** This state indicates that the order has been canceled. */
        CANCELED,

        /** This state indicates that the order has been refunded. */
        REFUNDED;
    }
}
