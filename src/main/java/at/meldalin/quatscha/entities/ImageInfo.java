/*
 * Describes one image variant by server, image id, content type, size, fit type, tag, rotation and
 * effect, and turns it into a cache file name. Ordering, equality and hashing use those same
 * fields. Sizes snap to one of three values per screen density from sizeTable. The table row is
 * picked once at class load from the display density (0.75, 1.0, 1.5, 2.0, or anything else), so
 * the application context must exist before this class is first used.
 */
package at.meldalin.quatscha.entities;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.UGCContentType;

import java.util.Locale;

public class ImageInfo implements Comparable
{
	public int serverId;
	public int imageId;
	public UGCContentType contentType;
	public int width;
	public int height;
	public int quality;
	public String tag = "";
	public int rotateCount;
	public int imageEffect;
	public int fitType;

	// fixed table with values for scaling ranges
	private static int densityIndex = QuatschaApp.getAppContext().getResources().getDisplayMetrics().density == 0.75 ? 0 : QuatschaApp.getAppContext().getResources().getDisplayMetrics().density == 1.0 ? 1 : QuatschaApp.getAppContext().getResources().getDisplayMetrics().density == 1.5 ? 2 : QuatschaApp.getAppContext().getResources().getDisplayMetrics().density == 2.0 ? 3 : 4;
	// [dpi][range][size and max]
	static int sizeTable[][][] ={
			// LDPI
			{{64,72},{128,144},{256,0}},
			// MDPI
			{{64,80},{128,160},{256,0}},
			// HDPI
			{{128,192},{384,576},{768,0}},
			// XHDPI
			{{128,224},{384,720},{768,0}},
			// XXHDPI
			{{128,256},{384,768},{768,0}}
	};

	@Override
	public int compareTo(Object another)
	{
		return compareWithImage((ImageInfo) another);
	}

	/**
	 * contentType must not be null because hashCode, equals and getFileName dereference it; a null
	 * tag is stored as an empty string.
	 */
	public ImageInfo(int sid, int id, UGCContentType imgType, int width, int height, int fitType, int q, String tag, int rotateCount, int imageEffect)
	{
		if (imgType == null) throw new IllegalArgumentException("ImageType cannot be null for QuatschaImageInfo");

		this.serverId = sid;
		this.imageId = id;
		this.contentType = imgType;
		this.fitType = fitType;
		this.width = width;
		this.height = height;
		this.quality = q;
		this.tag = tag;
		if (this.tag == null)
		{
			this.tag = "";
		}
		this.rotateCount = rotateCount;
		this.imageEffect = imageEffect;
	}

	/**
	 * Compares in the order server, image, height, width, type, tag, rotation, effect, fit; tags
	 * are skipped when either one is null, the same as in equals.
	 */
	public int compareWithImage(ImageInfo another)
	{
		if (serverId != another.serverId) return serverId - another.serverId;
		if (imageId != another.imageId) return imageId - another.imageId;
		if (height != another.height) return height - another.height;
		if (width != another.width) return width - another.width;
		if (contentType != another.contentType) return contentType.ordinal() - another.contentType.ordinal();
		if (tag != null && another.tag != null && !tag.equals(another.tag)) return tag.compareTo(another.tag);

		if (rotateCount != another.rotateCount) return rotateCount - another.rotateCount;
		if (imageEffect != another.imageEffect) return imageEffect - another.imageEffect;

		return fitType - another.fitType;
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + height;
		result = prime * result + imageId;
		result = prime * result + width;
		result = prime * result + serverId;
		result = prime * result + contentType.hashCode();
		result = prime * result + fitType;

		if (tag != null) result = prime * result + tag.hashCode();
		result = prime * result + rotateCount;
		result = prime * result + imageEffect;

		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;

		ImageInfo other = (ImageInfo) obj;

		if (height != other.height) return false;
		if (imageId != other.imageId) return false;
		if (width != other.width) return false;
		if (serverId != other.serverId) return false;
		if (!contentType.equals(other.contentType)) return false;
		if (fitType != other.fitType) return false;

		if (tag != null && other.tag != null)
		{
			if (!tag.equals(other.tag)) return false;
		}
		if (rotateCount != other.rotateCount) return false;
		if (imageEffect != other.imageEffect) return false;

		return true;
	}

	@Override
	public String toString()
	{
		return "QuatschaImageInfo [serverid=" + serverId + ", imgid=" + imageId + ", imgheight=" + height + ", imgwidth=" + width + ", type=" + contentType + " , fitType=" + fitType + ", rotateCount= " + rotateCount + ", imageEffect=" + imageEffect + "]";
	}

	public String getFileName()
	{
		// Uses the scaled sizes, so images whose raw sizes fall into the same band share a file
		// name; the tag enters the name only as its hash code.
		return String.format(Locale.US, "img_%d_%d_%d_%d_%d_%d_%d_%d_%d.png", this.serverId, this.imageId, this.contentType.getValue(), getScaledWidth(), getScaledHeight(), this.fitType, tag != null? tag.hashCode() : 0, this.rotateCount, this.imageEffect);
	}

	public int getScaledWidth()
	{
		return scaleDimension(width);
	}

	public int getScaledHeight()
	{
		if (fitType == 1)
		{
			// fixed 3:4 or 4:3 aspect ratio derived from the scaled width
			if (width > height)
			{
				// Integer division runs before the multiply: a scaled width of 384 gives 288 here
				// and 512 in the other branch, while 128 gives 96 or 168.
				return getScaledWidth()  / 4 * 3;
			}
			else
			{
				return getScaledWidth()  / 3 * 4;
			}
		}

		return scaleDimension(height);
	}

	private int scaleDimension(int dimension)
	{
		// resize dimensions for memory optimization
		if (dimension < sizeTable[densityIndex][0][1])
		{
			// Each band holds a size and an upper bound. At density 1.5 (row 2), 100 is below 192
			// and gives 128, 300 is below 576 and gives 384, and 1000 gives 768. The last band's
			// bound of 0 is never checked.
			return sizeTable[densityIndex][0][0];
		}
		else if (dimension < sizeTable[densityIndex][1][1])
		{
			return sizeTable[densityIndex][1][0];
		}

		return sizeTable[densityIndex][2][0];
	}
}
