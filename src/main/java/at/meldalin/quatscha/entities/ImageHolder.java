/*
 * Pairs an ImageInfo request with its image cache entry, optionally together with a
 * ResponseListener and a caller-defined tag. Only the entry can be replaced after construction,
 * through setBitmapEntry, so a holder can exist before its image arrives and be filled in later.
 * Fields the two-argument constructor does not receive stay null.
 */
package at.meldalin.quatscha.entities;

import android.graphics.Bitmap;

import at.meldalin.quatscha.net.ResponseListener;

public class ImageHolder {
	
	private uk.co.senab.bitmapcache.CacheableBitmapDrawable bitmapEntry;
	private ImageInfo request;
	private ResponseListener fetcher;
	private Object tag;
	
	public ImageHolder(ImageInfo request, uk.co.senab.bitmapcache.CacheableBitmapDrawable entry) {
		this.request = request;
		this.bitmapEntry = entry;
	}
	
	public ImageHolder(ImageInfo request, uk.co.senab.bitmapcache.CacheableBitmapDrawable entry, ResponseListener fetcher, Object tag) {
		this.request = request;
		this.bitmapEntry = entry;
		this.fetcher = fetcher;
		this.tag = tag;
	}
	
	public void setBitmapEntry(uk.co.senab.bitmapcache.CacheableBitmapDrawable entry) {
		this.bitmapEntry = entry;
	}
	
	@Deprecated
	public Bitmap getBitmap() {
		// Returns null while no entry has been set.
		if (bitmapEntry != null) {
			return bitmapEntry.getBitmap();
		} else {
			return null;
		}
	}
	
	public uk.co.senab.bitmapcache.CacheableBitmapDrawable getBitmapEntry() {
		return bitmapEntry;
	}
	
	public ImageInfo getRequest() {
		return request;
	}
	

	public ResponseListener getFetcher() {
		return fetcher;
	}

	public Object getTag() {
		return tag;
	}

	
	
	
}
