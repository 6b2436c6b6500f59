/*
 * Serializable page of content items, together with its page number, page size and total, and the
 * query parameter set by callers. Accessors index into the list directly. Only getContentAt clamps
 * an index that runs past the end.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.quatscha.common.UGCContentType;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class UGCContentList implements Serializable
{
    public UGCContentList()
    {
        contents = new ArrayList<>();
    }

    public UGCContentList(List<UGCContent> contents)
    {
        // Keeps the given list itself, so setContentAt writes into the caller's list.
        this.contents = contents;
    }

    public UGCContentList(int pageNumber, int pageSize, int total, List<UGCContent> contents)
    {
        this(contents);
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.total = total;
    }

    private static final long serialVersionUID = 493110342266094694L;

    protected List<UGCContent> contents;

    private int pageNumber, pageSize, total;

    public UGCContentListParameter parameter;

    public UGCContent getContentAt(int idx)
    {
        // With a non-empty list, any index at or past the end returns the last item; for example,
        // size 3 and index 5 gives item 2. An empty list or a negative index still falls through
        // to get and throws.
        if (contents != null && contents.size() > 0 && contents.size() <= idx)
        {
            return contents.get(contents.size() -1);
        }
        return contents.get(idx);
    }

    public int getContentIdAt(int index)
    {
        return contents.get(index).getContentId();
    }

    public String getImageUrlAt(int index)
    {
        return contents.get(index).imageUrl;
    }

    public UGCContentType getTypeAt(int index)
    {
        return contents.get(index).getType();
    }

    public ArrayList<UGCContent> copyContents()
    {
        return new ArrayList<>(contents);
    }

    public int size()
    {
        return contents.size();
    }

    public void setContentAt(int idx, UGCContent content)
    {
        contents.set(idx, content);
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public int getPageNumber()
    {
        return pageNumber;
    }

    public int getTotal()
    {
        return total;
    }

    public int countVisible()
    {
        int visible = 0;
        for (UGCContent content : copyContents())
        {
            // Counts only items whose height is 0 or 2; any other height is skipped.
            if(content.height != 2 && content.height != 0)
                continue;
            visible++;
        }

        return visible;
    }

}
