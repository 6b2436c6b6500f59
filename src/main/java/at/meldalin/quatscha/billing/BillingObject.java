/*
 * Describes one billing object decoded from a MessageCodec stream. Its numeric type selects which
 * extra fields each option carries, and the type predicates are shared by read, getIconResource
 * and BillingInfo.readFull. The group predicates overlap the single-type ones, so the order of
 * checks in getIconResource decides which icon a type gets.
 */
package at.meldalin.quatscha.billing;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.AppConfig;

import java.io.IOException;
import java.io.Serializable;

public class BillingObject implements Serializable
{
    private static final long serialVersionUID = 2138722135759356205L;

    public boolean isRecurring;

    /**
     * Read from the stream before any type-dependent field, so every later branch in read depends
     * on it.
     */
    public int type;

    public String label;
    public String code;
    public String extra;

    public BillingOption[] options;


    public boolean isTypeOne()
    {
        return this.type == 1;
    }


    public boolean isTypeTwo()
    {
        return this.type == 2;
    }


    public boolean isTypeThree()
    {
        return this.type == 3;
    }


    public boolean isTypeFive()
    {
        return this.type == 5;
    }


    /**
     * Overlaps isDirectDebitType, isTypeEight and isTypeNine; a change to those type sets also
     * changes this group.
     */
    public boolean isCreditType()
    {
        return this.type == 7 || this.type == 15
                || this.type == 9 || this.type == 8;
    }


    public boolean isDirectDebitType()
    {
        return this.type == 7 || this.type == 15;
    }


    public boolean isTypeNine()
    {
        return this.type == 9;
    }


    public boolean isTypeEight()
    {
        return this.type == 8;
    }


    /**
     * Covers types 10 through 14. In read, these types take the amount, currency and two label
     * chunks.
     */
    public boolean isExtendedType()
    {
        return this.type == 10 || this.type == 11
                || this.type == 13 || this.type == 12
                    || this.type == 14;
    }


    public boolean isTypeTen()
    {
        return this.type == 10;
    }


    public boolean isTypeEleven()
    {
        return this.type == 11;
    }


    public boolean isTypeThirteen()
    {
        return this.type == 13;
    }


    public boolean isTypeTwelve()
    {
        return this.type == 12;
    }


    public boolean isTypeFourteen()
    {
        return this.type == 14;
    }


    /**
     * Checks run in this order and the first match wins, so type 13 gets the same icon as type 2.
     * Types with no branch, such as 3 and 5, return -1 instead of a drawable.
     */
    public int getIconResource()
    {
        if (isTypeOne())
        {
            return R.drawable.b_googleplay;
        }

        if (isTypeTwo() || isTypeThirteen())
        {
            return R.drawable.b_paysafecard;
        }

        if (isTypeEleven())
        {
            return R.drawable.b_paypal;
        }

        if (isTypeTen())
        {
            return R.drawable.b_creditcard;
        }

        if (isTypeTwelve())
        {
            return R.drawable.b_sofort;
        }

        if (isTypeFourteen())
        {
            return R.drawable.b_sepa;
        }

        if (isDirectDebitType())
        {
            return R.drawable.b_a1;
        }

        if (isTypeNine())
        {
            return R.drawable.b_vas;
        }

        if (isTypeEight())
        {
            // A null operator, or one equal to this fixed code, picks the first drawable; any
            // other value picks the second.
            return AppConfig.simOperator == null || AppConfig.simOperator.equals("23203") ?
                    R.drawable.b_tmobile : R.drawable.b_telering;
        }

        return -1;
    }


    /**
     * The stream order is fixed: isRecurring, type, label, code, extra for type 2 only, the option
     * count, then for each option id, title, price, description, preselected, followed by the
     * type-specific fields below.
     */
    public void read(MessageCodec codec) throws IOException
    {
        this.isRecurring = codec.readBoolean();

        this.type = codec.readInt();

        this.label = codec.readUtf8String();
        this.code = codec.readUtf8String();

        // Only type 2 carries extra; for every other type it stays null.
        if (isTypeTwo())
        {
            this.extra = codec.readUtf8Chunk();
        }

        // Types not named in the checks below, such as 4 and 6, read only the five common fields
        // per option.
        this.options = new BillingOption[codec.readInt()];

        for (int i = 0; i < this.options.length; i++)
        {
            this.options[i] = new BillingOption();

            this.options[i].id = codec.readUtf8Chunk();

            this.options[i].title = codec.readUtf8String();

            this.options[i].price = codec.readUtf8Chunk();

            this.options[i].description = codec.readUtf8Chunk();

            this.options[i].preselected = codec.readBoolean();

            // Types 7, 15, 8 and 9 each read one billingCode chunk; the two checks never both
            // match.
            if (isDirectDebitType())
            {
                this.options[i].billingCode = codec.readUtf8Chunk();
            }

            if (isTypeEight() || isTypeNine())
            {
                this.options[i].billingCode = codec.readUtf8Chunk();
            }

            if (isTypeOne())
            {
                this.options[i].productId = codec.readUtf8Chunk();

                this.options[i].subscription = codec.readBoolean();
            }

            // Type 5 options carry these too, and BillingInfo.readFull looks for objects of type
            // 5.
            if (isTypeThree() || isTypeFive())
            {
                this.options[i].smsNumber = codec.readUtf8Chunk();
                this.options[i].smsText = codec.readUtf8Chunk();
            }

            // Types 1, 2 and 10 to 14 carry amount, currency and two labels. For type 1 these
            // follow productId and subscription.
            if (isExtendedType() || isTypeOne() || isTypeTwo())
            {
                this.options[i].amount = codec.readUtf8Chunk();
                this.options[i].currency = codec.readUtf8Chunk();
                this.options[i].priceLabel = codec.readUtf8Chunk();
                this.options[i].periodLabel = codec.readUtf8Chunk();
            }
        }
    }
}
