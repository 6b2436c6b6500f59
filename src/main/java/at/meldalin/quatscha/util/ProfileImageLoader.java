package at.meldalin.quatscha.util;

import android.view.View;
import android.widget.Adapter;

import org.lucasr.smoothie.SimpleItemLoader;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.UGCContentType;
import at.meldalin.quatscha.entities.ImageHolder;
import at.meldalin.quatscha.entities.ImageInfo;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.net.ResponseEvent;
import at.meldalin.quatscha.net.ResponseListener;
import at.meldalin.quatscha.requests.MessageSendRequest;
import at.meldalin.quatscha.views.PeopleListItemView;
import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * Smoothie item loader for the people grid: loads the profile pictures of the User rows into the
 * bitmap cache on a background thread and hands them to the PeopleListItemView. The cache key is
 * the one PeopleListItemView looks up for its preview (square imageSize, fit type 1); a user the
 * row shows anonymised (rank 4) gets the restricted image (effect 4).
 */
public class ProfileImageLoader extends SimpleItemLoader<ImageInfo, CacheableBitmapDrawable> {

    /** How long a background load waits for the image from the server. */
    private static final long LOAD_TIMEOUT_SECONDS = 30;

    private final int imageSize;

    public ProfileImageLoader(int imageSize) {
        this.imageSize = imageSize;
    }

    @Override
    public ImageInfo getItemParams(Adapter adapter, int position) {
        Object item = adapter.getItem(position);
        if (!(item instanceof User)) {
            return null;
        }
        User user = (User) item;
        if (user.getProfileImage() <= 0) {
            return null;
        }
        int faceRestricted = user.rank == 4 ? 4 : 0;
        return new ImageInfo(SessionManager.getInstance().getServerId(), user.getProfileImage(),
                UGCContentType.ProfileImage, imageSize, imageSize, 1, user.getUserId(), null, 0, faceRestricted);
    }

    @Override
    public CacheableBitmapDrawable loadItemFromMemory(ImageInfo info) {
        if (info == null) {
            return null;
        }
        return QuatschaApp.getImageCache().getFromMemoryCache(info.getFileName());
    }

    /**
     * Runs on a smoothie worker thread: the disk cache first, then the server. Returns null if the
     * image does not arrive in time.
     */
    @Override
    public CacheableBitmapDrawable loadItem(ImageInfo info) {
        if (info == null) {
            return null;
        }
        CacheableBitmapDrawable entry = QuatschaApp.getImageCache().getFromDiskCache(info.getFileName(), null);
        if (entry != null) {
            return entry;
        }

        final CountDownLatch done = new CountDownLatch(1);
        final CacheableBitmapDrawable[] result = new CacheableBitmapDrawable[1];
        ResponseListener listener = new ResponseListener() {
            @Override
            public void onResponse(ResponseEvent event) {
                if (!event.isError() && event.getData() instanceof ImageHolder) {
                    result[0] = ((ImageHolder) event.getData()).getBitmapEntry();
                }
                done.countDown();
            }
        };
        QuatschaApp.getNetworkManager().sendRequest(new MessageSendRequest(info, listener, null));
        try {
            done.await(LOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            AppLog.info("profile image load interrupted");
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    @Override
    public void displayItem(View itemView, CacheableBitmapDrawable result, boolean fromMemory) {
        if (result != null && itemView instanceof PeopleListItemView) {
            ((PeopleListItemView) itemView).setImage(result);
        }
    }
}
