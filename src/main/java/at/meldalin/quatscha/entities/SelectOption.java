/*
 * Decodes one selectable option with id, flag bits, name and display name, and picks the label to
 * show, preferring the display name.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.netio.common.MessageCodec;

import java.io.IOException;

public class SelectOption
{
  public int id;
  public int flags;
  public String name;
  public String displayName;

  /**
   * Field order on the wire is id, flags, name, display name.
   */
  public SelectOption(MessageCodec codec) throws IOException
  {
    id = codec.readInt();
    flags = codec.readInt();
    name = codec.readUtf8Chunk();
    displayName = codec.readUtf8Chunk();
  }

  /**
   * Leaves displayName null, so getLabel returns name.
   */
  public SelectOption(int id, int flags, String name)
  {
    this.id = id;
    this.flags = flags;
    this.name = name;
  }

  public boolean isDefault(){
    return (flags & 1) > 0;
  }
  
  public boolean isHidden()
  {
  	return (flags & 0x8000) > 0;
  }
  
  public String getLabel(){
  	return displayName != null && displayName.length() > 0 ? displayName : name;
  }
}
