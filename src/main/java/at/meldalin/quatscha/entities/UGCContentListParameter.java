/*
 * Serializable filter and sort settings for requesting a content list. New instances default to no
 * category, no subcategory, no owner, unknown sex and unset media type. equals and hashCode let
 * instances work as map keys, and toString prints the main fields along with the hash.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.quatscha.common.UGCContentType;

import java.io.Serializable;

public class UGCContentListParameter implements Serializable
{

    private static final long serialVersionUID = 8396122692612417765L;

    /**
     * Both are -1 after construction, meaning no category and no subcategory.
     */
    private int categoryId, subcategoryId;
    private int sortOrder = 0;
    private UGCContentType mediaType = UGCContentType.Unset;
    /**
     * -1 means no owner filter.
     */
    private int ownerUserId = -1;
    private boolean onlyFavorites;
    private int pageSize = 0;
    private User.Sex sex;
    private boolean includeDeleted;
    private boolean onlyOwn;
    private boolean ascending;
    /**
     * Set only by the constructor. isTypeOne and isTypeTwo test it for 1 and 2.
     */
    private int listType;

    public UGCContentListParameter(int listType)
    {
        this.categoryId = -1;
        this.setSubcategoryId(-1);
        sex = User.Sex.Unknown;
        onlyFavorites = false;
        includeDeleted = false;
        onlyOwn = false;
        this.listType = listType;
    }

    public int getSortOrder()
    {
        return sortOrder;
    }

    public void setSortOrder(int sortOrder)
    {
        this.sortOrder = sortOrder;
    }

    public int getOwnerUserId()
    {
        return ownerUserId;
    }

    public void setOwnerUserId(int ownerUserId)
    {
        this.ownerUserId = ownerUserId;
    }

    public int getCategoryId()
    {
        return categoryId;
    }

    public void setCategoryId(int categoryId)
    {
        this.categoryId = categoryId;
    }

    public int getSubcategoryId()
    {
        return subcategoryId;
    }

    public void setSubcategoryId(int subcategoryId)
    {
        this.subcategoryId = subcategoryId;
    }

    public void setAscending(boolean ascending)
    {
        this.ascending = ascending;
    }

    public boolean isAscending()
    {
        return ascending;
    }

    public boolean isTypeOne()
    {
        return listType == 1;
    }

    public boolean isTypeTwo()
    {
        return listType == 2;
    }

    public int getListType()
    {
        return listType;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Uses a subset of the fields equals compares, so equal parameters always hash alike.
        // pageSize and ascending affect only equals, and listType affects neither.
        result = prime * result + categoryId;
        result = prime * result + subcategoryId;
        result = prime * result + ((mediaType == null) ? 0 : mediaType.hashCode());
        // Each boolean has its own pair of constants, so the same flag set in different fields
        // gives different hashes.
        result = prime * result + (onlyFavorites ? 1231 : 1237);
        result = prime * result + (includeDeleted ? 1232 : 1238);
        result = prime * result + (onlyOwn ? 1233 : 1239);
        result = prime * result + ownerUserId;
        result = prime * result + ((sex == null) ? 0 : sex.hashCode());
        result = prime * result + sortOrder;
        return result;
    }

    public void setPageSize(int pageSize)
    {
        this.pageSize = pageSize;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Uses instanceof rather than a class check, so subclass instances can compare equal to
        // this class.
        if (!(obj instanceof UGCContentListParameter))
            return false;
        UGCContentListParameter other = (UGCContentListParameter) obj;
        // listType is never compared, so two parameters that differ only in list type are equal.
        if (categoryId != other.categoryId)
            return false;
        if (subcategoryId != other.subcategoryId)
            return false;
        if (pageSize != other.pageSize)
            return false;
        if (mediaType == null)
        {
            if (other.mediaType != null)
                return false;
        }
        else if (!mediaType.equals(other.mediaType))
            return false;
        if (onlyFavorites != other.onlyFavorites)
            return false;
        if (includeDeleted != other.includeDeleted)
            return false;
        if (ascending != other.ascending)
            return false;
        if (onlyOwn != other.onlyOwn)
            return false;
        if (ownerUserId != other.ownerUserId)
            return false;
        if (sex == null)
        {
            if (other.sex != null)
                return false;
        }
        else if (!sex.equals(other.sex))
            return false;
        if (sortOrder != other.sortOrder)
            return false;
        return true;
    }

    @Override
    public String toString()
    {
        // The printed label is "QZSortFilter". subcategoryId, pageSize, ascending, includeDeleted,
        // onlyOwn and listType are left out of the text.
        return "QZSortFilter [categoryId=" + categoryId + ", mediaType=" + mediaType + ", onlyFavorites=" + onlyFavorites + ", ownerUserId="
                + ownerUserId + ", sex=" + sex + ", sortOrder=" + sortOrder + ", hashcode=" + hashCode() + "]";
    }
}
