/*
 * Serializable comment record, filled from a message by readFrom and exposed through getters.
 * Text, author, time, type and reply count can also be changed by setters.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.netio.common.MessageCodec;
import at.meldalin.quatscha.common.UGCContentType;

import java.io.IOException;
import java.io.Serializable;

public class UGCComment implements Serializable
{
    private int commentId;
    private String author;
    private int replyCount;
    private String text;
    private int type;
    private long time;
    private User.Sex sex;

    private static final long serialVersionUID = 8486034844668022501L;

    public int getCommentId()
    {
        return commentId;
    }

    public String getAuthor()
    {
        return author;
    }

    public long getTime()
    {
        return time;
    }

    public int getReplyCount()
    {
        return replyCount;
    }

    public String getText()
    {
        return text;
    }

    public int getType()
    {
        return type;
    }

    public User.Sex getSex()
    {
        return sex;
    }

    public void readFrom(MessageCodec codec) throws IOException
    {
        // Reads fields in wire order. The text uses readUtf8Chunk while the author uses
        // readUtf8String, so the two must not be swapped.
        commentId = codec.readInt();
        author = codec.readUtf8String();
        replyCount = codec.readInt();
        text = codec.readUtf8Chunk();
        type = codec.readInt();
        sex = User.sexFromCode(codec.readInt());
        time = codec.readLong();
        // These last two values are read only to move past them in the message. Both, including
        // the parsed content type, are discarded.
        codec.readInt();
        UGCContentType.fromValue(codec.readInt()); //content type

    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setReplyCount(int replyCount)
    {
        this.replyCount = replyCount;
    }

    public void setText(String text)
    {
        this.text = text;
    }

    public void setAuthor(String author)
    {
        this.author = author;
    }

    public void setTime(long time)
    {
        this.time = time;
    }
}
