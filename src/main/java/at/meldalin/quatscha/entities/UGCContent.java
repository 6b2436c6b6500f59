/*
 * Serializable content item, filled from a message in one of two forms. readFrom reads the full
 * record and marks the item loaded. readPartial reads only id, type, published, rank, height,
 * sequence and state, the form albums use for their entries. state drives isApproved, isPending,
 * isRejected and isHidden, and type drives the preview, picture-message and image checks.
 * comments, index, pinned, fromUrl and imageUrl are left to callers.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.UGCContentType;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

public class UGCContent implements Serializable
{

    private static final long serialVersionUID = -584486991672232104L;

    private int contentId;
    private UGCContentType type;
    /**
     * Text stays empty and sequence stays -1 until a read or setter replaces them.
     */
    private String text = "";
    private int sequence = -1;
    private int orderIndex;
    private User.Sex sex;
    private int depth;
    private int extraCount;
    private int flags;
    private int state;
    private String summary;
    private int replies;
    private boolean locked;
    private boolean featured;
    private int priority;
    private int category;
    private int likes;
    private long createdAt;
    private int score;
    private String caption;
    public boolean published;
    public int rank;
    public int width;
    public int height;
    public String imageUrl;
    /** Set for content opened from a picture-message URL (imageUrl) rather than loaded by id. */
    public boolean fromUrl;

    public ArrayList<UGCComment> comments;
    public int index = 0;
    public boolean pinned;
    public String deleteReason;
    public boolean loaded;

    public UGCContent()
    {

    }

    public UGCContent(UGCContentType type, int contentId)
    {
        this.contentId = contentId;
        this.type = type;
    }

    public String getText()
    {
        return text;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public int getSequence()
    {
        return sequence;
    }

    public void setSequence(int sequence)
    {
        this.sequence = sequence;
    }

    public void readFrom(MessageCodec codec) throws IOException
    {
        // Full read. The field order must match the message exactly, since every field is consumed
        // in sequence.
        contentId = codec.readInt();
        type = UGCContentType.fromValue(codec.readInt()); //type
        published = codec.readBoolean();
        state = codec.readInt();
        // The delete reason is on the wire only when state is -2, the same value isHidden reports.
        // Any other state goes straight on to the summary.
        if(state == -2){
            deleteReason = codec.readUtf8String();
        }
        summary = codec.readUtf8String();
        replies = codec.readInt();
        locked = codec.readBoolean();
        featured = codec.readBoolean();
        priority = codec.readInt();
        category = codec.readInt();
        likes = codec.readInt();
        createdAt = codec.readLong();
        setScore(codec.readInt());
        setCaption(codec.readUtf8Chunk());
        rank = codec.readInt();
        width = codec.readInt();
        height = codec.readInt();
        sequence = codec.readInt();
        text = codec.readUtf8Chunk();
        orderIndex = codec.readInt();
        // Sex comes through User.readSexInt here, while UGCComment decodes a plain int with
        // User.sexFromCode.
        sex = User.readSexInt(codec);
        extraCount = codec.readInt();
        depth = codec.readInt();
        flags = codec.readInt();
        // Marks that the full record has been read; readPartial leaves this flag as it was.
        loaded = true;
    }

    public void readPartial(MessageCodec codec) throws IOException
    {
        // The short form has its own order: rank comes before height, and state is read last
        // rather than right after published. Fields not read here keep their prior values.
        contentId = codec.readInt();
        type = UGCContentType.fromValue(codec.readInt()); //type
        published = codec.readBoolean();
        rank = codec.readInt();
        height = codec.readInt();
        sequence = codec.readInt();
        state = codec.readInt();
    }

    public int getContentId()
    {
        return contentId;
    }

    public UGCContentType getType()
    {
        return type;
    }

    public void setType(UGCContentType type)
    {
        this.type = type;
    }

    public boolean hasPreview()
    {
        // Checks for null first: with no type set, hasPreview, isPicMessage and isSpecial all
        // return false.
        return type != null && type.isVideo();
    }

    public boolean isPicMessage()
    {
        return type != null && type == UGCContentType.PicMsg;
    }

    public boolean isSpecial()
    {
        return type != null && type.isImage();
    }

    public String getSummary()
    {
        return summary;
    }

    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    public long getCreatedAt()
    {
        return createdAt;
    }

    public int getLikes()
    {
        return likes;
    }

    public int getCategory()
    {
        return category;
    }

    public void setCategory(int category)
    {
        this.category = category;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    public boolean isFeatured()
    {
        return featured;
    }

    public void setFeatured(boolean featured)
    {
        this.featured = featured;
    }

    public int getReplies()
    {
        return replies;
    }

    public void setReplies(int replies)
    {
        this.replies = replies;
    }

    public int getScore()
    {
        return score;
    }

    public int getOrderIndex()
    {
        return orderIndex;
    }

    public void setOrderIndex(int orderIndex)
    {
        this.orderIndex = orderIndex;
    }


    public int getDepth()
    {
        return depth;
    }

    public User.Sex getSex()
    {
        return sex;
    }

    public int getExtraCount()
    {
        return extraCount;
    }

    public boolean isFlagged()
    {
        // Tests only the lowest bit of flags.
        return (flags & 1) != 0;
    }

    public boolean isApproved()
    {
        // State codes tested by these methods are 1 approved, 0 pending, -1 rejected and -2
        // hidden.
        return state == 1;
    }

    public boolean isRejected()
    {
        return state == -1;
    }

    public boolean isPending()
    {
        return state == 0;
    }

    public boolean isHidden()
    {
        return state == -2;
    }

    public String getCaption()
    {
        return caption;
    }

    public void setCaption(String caption)
    {
        this.caption = caption;
    }

    public void setScore(int score)
    {
        this.score = score;
    }
}
