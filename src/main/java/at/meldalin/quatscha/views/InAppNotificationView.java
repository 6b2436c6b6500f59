/*
 * Shows a banner that slides down from the top with a text, up to three icon buttons and a
 * background color, and later slides or hides it away again. NotificationData is a chained
 * builder; its green and red factories make auto-dismissing banners with one neutral button, and
 * the show methods post them on the default EventBus. InAppNotifier wraps those factories. setData
 * binds the text, icons, listeners and color, and for non-sticky data schedules message 1 on the
 * handler, which calls animateOut. animateOut and hide both remove any pending message 1, and hide
 * reports currentData to NotificationQueue as dismissed.
 */
package at.meldalin.quatscha.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.NotificationQueue;
import de.greenrobot.event.EventBus;

public class InAppNotificationView extends RelativeLayout {

	private TextView titleView;
	private ImageView positiveButton;
	private ImageView negativeButton;
	private ImageView neutralButton;

	/**
	 * The data last passed to setData. hide hands it to NotificationQueue.dismiss, and it is
	 * cleared on detach, so a hide after that reports nothing.
	 */
	private NotificationData currentData;
	/**
	 * Receives the delayed message 1 that ends non-sticky banners; any message it gets triggers
	 * animateOut.
	 */
	private NotificationHandler handler = new NotificationHandler();

	/**
	 * color is a color resource id, resolved in init through getColor. The XML constructors pass
	 * R.color.notification instead.
	 */
	public InAppNotificationView(Context context, int color) {
		super(context);
		init(context, color);
	}

	public InAppNotificationView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, R.color.notification);
	}

	public InAppNotificationView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, R.color.notification);
	}

	/**
	 * null only hides the view; it leaves currentData and any pending timeout untouched. Otherwise
	 * a nonzero text resource wins over plain text, and its resolved string is written back into
	 * data.text so the duration estimate below can split it.
	 */
	public void setData(final NotificationData data) {
		if(data == null) {
			setVisibility(GONE);
		} else {
			currentData = data;

			if(data.textResId != 0) {
				titleView.setText(data.textResId);
				data.text = getContext().getString(data.textResId);
			} else {
				titleView.setText(data.text);
			}

			// Each button follows the same rule. A button with a listener hides at once and then
			// calls the listener; one without a listener slides the banner out. A zero icon only
			// clears the image, and the click listener from an earlier setData stays attached.
			if(data.positiveIconRes != 0) {
				positiveButton.setImageResource(data.positiveIconRes);
				if(data.positiveListener != null) {
					positiveButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							hide();
							data.positiveListener.onClick(v);
						}
					});
				} else {
					positiveButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							animateOut();
						}
					});
				}
			} else {
				positiveButton.setImageDrawable(null);
			}

			if(data.neutralIconRes != 0) {
				neutralButton.setImageResource(data.neutralIconRes);
				if(data.neutralListener != null) {
					neutralButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							hide();
							data.neutralListener.onClick(v);
						}
					});
				} else {
					neutralButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							animateOut();
						}
					});
				}
			} else {
				neutralButton.setImageBitmap(null);
			}

			if(data.negativeIconRes != 0) {
				negativeButton.setImageResource(data.negativeIconRes);
				if(data.negativeListener != null) {
					negativeButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							hide();
							data.negativeListener.onClick(v);
						}
					});
				} else {
					negativeButton.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							animateOut();
						}
					});
				}
			} else {
				negativeButton.setImageBitmap(null);
			}

			// data.backgroundColor holds a color resource id, not a color value.
			setBackgroundColor(getResources().getColor(data.backgroundColor));
			// An empty click listener makes the banner clickable, so taps on it are consumed
			// instead of reaching views underneath.
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			// Sticky data schedules no timeout, so only a button ends it. Otherwise the time is
			// durationMillis if positive, or else the slide-in duration plus 400 ms per
			// space-separated word. For example, if slide_down_top lasts 300 ms, "Saved your
			// profile" gives 300 + 3 × 400 = 1500 ms. Text made only of spaces splits to an empty
			// array and gets 1000 ms instead. data.text must not be null on this path.
			Animation slideDown = AnimationUtils.loadAnimation(QuatschaApp.getAppContext(), R.anim.slide_down_top);
			if(!data.sticky) {
				long duration = slideDown.getDuration();
				if(data.durationMillis > 0) {
					duration = data.durationMillis;
				} else {
					String[] split = data.text.split(" ");
					if(split != null && split.length > 0) {
						duration += 400 * split.length;
					} else {
						duration += 1000;
					}
				}
				// The message id 1 is what animateOut and hide remove to cancel the timeout.
				handler.sendEmptyMessageDelayed(1, duration);
			}
			startAnimation(slideDown);
			setVisibility(VISIBLE);
		}
	}

	/**
	 * Once currentData is cleared, a later hide no longer dismisses anything in NotificationQueue.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		currentData = null;
	}

	/**
	 * Inflating with this view as root attaches the layout's children here and returns this view,
	 * so the lookups search those children.
	 */
	private void init(Context ct, int backColor) {
		setBackgroundColor(getResources().getColor(backColor));
		setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.element_margin_half));
		LayoutInflater inflater = LayoutInflater.from(ct);
		View mainView = inflater.inflate(R.layout.view_inappnotification, this);
		titleView = (TextView) mainView.findViewById(R.id.no_text);
		positiveButton = (ImageView) mainView.findViewById(R.id.no_positive);
		negativeButton = (ImageView) mainView.findViewById(R.id.no_negative);
		neutralButton = (ImageView) mainView.findViewById(R.id.no_neutral);
	}

	/**
	 * Cancels the timeout first, so a timer firing after a tap can't start a second slide-up. hide
	 * runs when the animation starts, which sets the view GONE and notifies the queue before the
	 * slide-up plays.
	 */
	private void animateOut() {
		handler.removeMessages(1);
		Animation slideUp = AnimationUtils.loadAnimation(QuatschaApp.getAppContext(), R.anim.slide_up_top);
		slideUp.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				hide();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		startAnimation(slideUp);
	}

	/**
	 * Immediate hide without animation. Buttons with their own listener call it before that
	 * listener, so the dismissal is reported first.
	 */
	private void hide() {
		handler.removeMessages(1);
		setVisibility(GONE);
		if(currentData != null) {
			NotificationQueue.getInstance().dismiss(currentData);
		}
	}

	/**
	 * A non-static inner Handler, so it holds a reference to this view while a delayed message is
	 * pending.
	 */
	private class NotificationHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			animateOut();
		}
	}

	/**
	 * Zero means unset for the text resource and the icons. sticky defaults to true, so without
	 * setSticky(false) there is no auto-dismiss. A durationMillis of 0 means the duration is
	 * estimated from the word count.
	 */
	public static class NotificationData {
		private int textResId;
		private String text;
		private int backgroundColor;
		private int positiveIconRes;
		private int negativeIconRes;
		private int neutralIconRes;
		private OnClickListener positiveListener;
		private OnClickListener negativeListener;
		private OnClickListener neutralListener;
		private boolean sticky = true;
		private long durationMillis;

		/**
		 * Green banner from a plain string. Its neutral button has no listener, so tapping it
		 * slides the banner out, and setSticky(false) lets the timeout close it.
		 */
		@SuppressLint("ResourceAsColor")
		public static NotificationData createGreen(String msg) {
			return new NotificationData().setText(msg)
					.setBackgroundColor2(R.color.notification_green)
					.setNeutral(R.drawable.navigation_yes, null)
					.setSticky(false);
		}

		/**
		 * Only posts the data on the default EventBus; nothing here displays it directly.
		 */
		public static void showGreen(String msg) {
			EventBus.getDefault().post(NotificationData.createGreen(msg));
		}

		@SuppressLint("ResourceAsColor")
		public static NotificationData createGreenRes(int msg) {
			return new NotificationData().setTextResource(msg)
					.setBackgroundColor2(R.color.notification_green)
					.setNeutral(R.drawable.navigation_yes, null)
					.setSticky(false);
		}

		public static void showGreenRes(int msg) {
			EventBus.getDefault().post(NotificationData.createGreenRes(msg));
		}

		/**
		 * Same as createGreen but with the red background.
		 */
		@SuppressLint("ResourceAsColor")
		public static NotificationData createRed(String msg) {
			return new NotificationData().setText(msg)
					.setBackgroundColor2(R.color.notification_red)
					.setNeutral(R.drawable.navigation_yes, null)
					.setSticky(false);
		}

		public static void showRed(String msg) {
			EventBus.getDefault().post(NotificationData.createRed(msg));
		}


		@SuppressLint("ResourceAsColor")
		public static NotificationData createRedRes(int msg) {
			return new NotificationData().setTextResource(msg)
					.setBackgroundColor2(R.color.notification_red)
					.setNeutral(R.drawable.navigation_yes, null)
					.setSticky(false);
		}

		public static void showRedRes(int msg) {
			EventBus.getDefault().post(NotificationData.createRedRes(msg));
		}

		/**
		 * Takes a color resource id, resolved through getColor in setData.
		 */
		public NotificationData setBackgroundColor2(int backgroundColor) {
			this.backgroundColor = backgroundColor;
			return this;
		}

		/**
		 * A nonzero id overrides any text set with setText when setData runs.
		 */
		public NotificationData setTextResource(int textResId) {
			this.textResId = textResId;
			return this;
		}

		public NotificationData setText(String text) {
			this.text = text;
			return this;
		}

		public NotificationData setPositive(int iconRes, OnClickListener listener) {
			this.positiveIconRes = iconRes;
			this.positiveListener = listener;
			return this;
		}

		public NotificationData setNegative(int iconRes, OnClickListener listener) {
			this.negativeIconRes = iconRes;
			this.negativeListener = listener;
			return this;
		}

		public NotificationData setNeutral(int iconRes, OnClickListener listener) {
			this.neutralIconRes = iconRes;
			this.neutralListener = listener;
			return this;
		}

		public NotificationData setSticky(boolean sticky) {
			this.sticky = sticky;
			return this;
		}

		public NotificationData setDurationMillis(long durationMillis) {
			this.durationMillis = durationMillis;
			return this;
		}

	}
	/**
	 * Static shortcuts over NotificationData: the info/success/hint/message variants show a green
	 * banner, the error/warning variants a red one.
	 */
	public static class InAppNotifier {

		public static void show(int msg) {
			NotificationData.showGreenRes(msg);
		}

		public static void showInfo(int msg) {
			NotificationData.showGreenRes(msg);
		}

		public static void showSuccess(int msg) {
			NotificationData.showGreenRes(msg);
		}

		public static void showHint(int msg) {
			NotificationData.showGreenRes(msg);
		}

		public static void showMessage(int msg) {
			NotificationData.showGreenRes(msg);
		}

		public static void showMessage(String msg) {
			NotificationData.showGreen(msg);
		}

		public static void showGreen(String msg) {
			NotificationData.showGreen(msg);
		}

		public static void showGreenRes(int msg) {
			NotificationData.showGreenRes(msg);
		}

		public static void showError(int msg) {
			NotificationData.showRedRes(msg);
		}

		public static void showError(String msg) {
			NotificationData.showRed(msg);
		}

		public static void showWarning(int msg) {
			NotificationData.showRedRes(msg);
		}

		public static void showRed(String msg) {
			NotificationData.showRed(msg);
		}

		public static void showRedRes(int msg) {
			NotificationData.showRedRes(msg);
		}

		/**
		 * Returns the red data without posting it, so the caller can adjust it before posting it
		 * themselves.
		 */
		public static NotificationData createRed(String msg) {
			return NotificationData.createRed(msg);
		}
	}
}
