/*
 * Fixed-size bit set backed by an int array, packed 32 bits per word so that bit n lives in word
 * n/32 at position n%32, and passed between Android components as a Parcelable. Instances are
 * sized by forBitCount or wrap a caller's array, then read and changed in place through the bit
 * and word accessors. intersect builds a new set from two. The array never grows, so every offset
 * must fall inside the size fixed at creation.
 */
package at.meldalin.quatscha.entities;

public class SelectValue implements android.os.Parcelable
{
    /**
     * Rebuilds instances through the protected Parcel constructor, which reads back the single int
     * array that writeToParcel writes.
     */
    public static final android.os.Parcelable.Creator<at.meldalin.quatscha.entities.SelectValue> CREATOR = new android.os.Parcelable.Creator<at.meldalin.quatscha.entities.SelectValue>() {

        @Override
        public at.meldalin.quatscha.entities.SelectValue createFromParcel(android.os.Parcel in) {
            return new at.meldalin.quatscha.entities.SelectValue(in);
        }

        @Override
        public at.meldalin.quatscha.entities.SelectValue[] newArray(int size) {
            return new at.meldalin.quatscha.entities.SelectValue[size];
        }
    };

    private int[] bits;

    /**
     * Keeps the given array itself, so later writes through either reference are seen by both.
     */
    public SelectValue(final int[] bits)
    {
        this.bits = bits;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeIntArray(bits);
    }

    protected SelectValue(android.os.Parcel in) {
        bits = in.createIntArray();
    }

    public int getWord(int offset)
    {
        return bits[offset];
    }

    public void setWord(int offset, int value)
    {
        bits[offset] = value;
    }

    public static SelectValue forBitCount(final int count)
    {
        // Rounds up to whole words. 33 bits gives 32/32+1 = 2 words and 32 bits gives 1. A count
        // of 0 also gives 1 word, since (-1)/32 truncates toward zero.
        SelectValue reval = new SelectValue(new int[(count-1)/32 + 1]);
        return reval;
    }

    @Override
    public String toString()
    {
        // Starts as null so the first word is written without a separator. An empty array leaves
        // it null, which prints "SelectValue[null]".
        String reval = null;
        for(int x : bits)
        {
            if(reval==null) reval = "" + x; else reval += " ," + x;
        }

        return "SelectValue[" + reval + "]";
    }

    public boolean testBit(int bitOffset)
    {
        boolean reval = false;
        // Negative offsets return false. An offset at or past getBitCapacity() still indexes past
        // the array and throws.
        if(bitOffset>=0)
        {
            int internaloffset = bitOffset % 32;
            int offset = bitOffset/32;
            reval = (((1<<internaloffset)&bits[offset]) != 0);
        }

        return reval;
    }

    public void setBit(int bitOffset)
    {
        // The offset must lie in 0 to getBitCapacity()-1 for the word index to stay inside the
        // array; the same holds for clearBit.
        int internaloffset = bitOffset % 32;
        int offset = bitOffset/32;
        bits[offset] |= (1<<internaloffset);
    }

    public void clearBit(int bitOffset)
    {
        int internaloffset = bitOffset % 32;
        int offset = bitOffset/32;
        bits[offset] &= ~(1<<internaloffset);
    }

    public int getBitCapacity()
    {
        return bits.length*32;
    }

    public int countSetBits()
    {
        int reval = 0;
        for(int x : bits)
        {
            reval += Integer.bitCount(x);
        }

        return reval;
    }

    public boolean isEmpty()
    {
        // ORs all words together, so any set bit makes sum non-zero. An empty array also counts as
        // empty.
        boolean reval = false;
        int sum = 0;
        for(int x : bits)
        {
            sum |= x;
        }

        if(sum==0)
            reval = true;

        return reval;
    }

    public int firstSetBitIndex()
    {
        int reval = -1;

        for(int wi=0; wi<getWordCount(); wi++)
        {
            int x = this.getWord(wi);
            if(x!=0)
            {
                // The word index times 32, plus the lowest set bit in that word. For example, word
                // 1 holding 0b100 gives 32 + 2 = 34. The result stays -1 when every word is zero.
                reval = wi*32 + Integer.numberOfTrailingZeros(x);
                break;
            }
        }

        return reval;
    }

    public int getWordCount()
    {
        return bits.length;
    }

    public at.meldalin.quatscha.entities.SelectValue intersect(at.meldalin.quatscha.entities.SelectValue other)
    {
        // The result has this set's word count. other must have at least as many words, and any
        // extra words in other are ignored.
        int[] byteArray = new int[bits.length];
        for(int i=0; i<bits.length; i++)
        {
            byteArray[i] = other.getWord(i) & this.getWord(i);
        }

        return new at.meldalin.quatscha.entities.SelectValue(byteArray);
    }
}
