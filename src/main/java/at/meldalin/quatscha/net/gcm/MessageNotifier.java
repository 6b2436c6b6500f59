/*
 * Turns incoming GCM data bundles into Android notifications. processGcmMessage reads the bundle's
 * string fields into typed locals. It drops the message when a live connection to that server
 * exists or the customer id matches no stored server user, then dispatches on type "T". Plain and
 * news messages each get one notification. Private and group messages are saved to the local
 * store, and showPmNotification renders every stored conversation of that server as one summary.
 * If pictures for that summary are not cached, downloadMissingPictures fetches them on a
 * background thread and calls showPmNotification again with forceShow set.
 */
package at.meldalin.quatscha.net.gcm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.RemoteInput;
import android.text.Html;
import android.text.TextUtils;

import at.meldalin.flirtchat.tr.R;
import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.activities.WelcomeActivity;
import at.meldalin.quatscha.common.AppConfig;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.ChatCommands;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.common.SettingsManager;
import at.meldalin.quatscha.entities.Conversation;
import at.meldalin.quatscha.entities.ServerUser;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.net.ConnectionStatusListener;
import at.meldalin.quatscha.util.UIUtils;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.senab.bitmapcache.CacheableBitmapDrawable;

/**
 * All members are static and the class has no fields; the conversations saved in the local store
 * are what carry earlier messages into the next summary.
 */
public class MessageNotifier {

    /**
     * Returns true only when a "PM" or "GM" summary was held back while pictures download. It
     * returns false when the message is skipped, for other types, or when the notification was
     * posted at once. Each early return also skips the alarm scheduling and timestamp at the end.
     */
    public static boolean processGcmMessage(Context context, Bundle data) {
        AppLog.info("GCM Message arrived");

        // Stays false unless showPmNotification reports that it deferred posting.
        boolean opLoadAvatars = false;

        // A bundle without "T" shows nothing but still reaches the alarm scheduling and timestamp
        // below.
        if (data.containsKey("T")) {

            String type = data.getString("T");
            // Empty strings and -1 mark absent fields; each keeps its default when its key is
            // missing or, for numeric fields, when parsing fails.
            String serverAppIdString = "";
            int serverAppId = -1;
            String message = "";
            String picMsgId = "";
            String picMsgUrl = "";
            String wearString = "";
            String senderNickname = "";
            int senderId = -1;
            int senderPicId = -1;
            String senderPicUrl = "";
            int receiverId = -1;
            int groupId = -1;
            String groupName = "";
            int groupPicId = -1;
            String groupPicUrl = "";
            String groupMsg = "";
            int customerId = -1;


            // serverAppId is used for the connection check, the stored conversations and the
            // notification ids.
            if (data.containsKey("S")) {
                serverAppIdString = data.getString("S");
                serverAppId = Integer.parseInt(serverAppIdString);
            }
            if (data.containsKey("M")) {
                message = data.getString("M");
            }
            if (data.containsKey("MPID")) {
                picMsgId = data.getString("MPID");
            }
            if (data.containsKey("MPU")) {
                picMsgUrl = data.getString("MPU");
            }
            if (data.containsKey("WS")) {
                wearString = data.getString("WS");
            }
            if (data.containsKey("SN")) {
                senderNickname = data.getString("SN");
            }
            // Parse errors are swallowed, so a non-numeric "SID" leaves senderId at -1; the other
            // guarded numeric fields below behave the same way.
            if (data.containsKey("SID")) {
                String s = data.getString("SID");
                try {
                    senderId = Integer.parseInt(s);
                } catch (Exception e) {
                }
            }
            if (data.containsKey("SPID")) {
                String s = data.getString("SPID");
                try {
                    senderPicId = Integer.parseInt(s);
                } catch (Exception e) {
                }
            }
            if (data.containsKey("SPU")) {
                senderPicUrl = data.getString("SPU");
            }
            // Stays Unknown when "SS" is missing, not numeric, or rejected by sexFromCode.
            User.Sex sex = User.Sex.Unknown;
            if (data.containsKey("SS")) {
                String s = data.getString("SS");
                try {
                    sex = User.sexFromCode(Integer.parseInt(s));
                } catch (Exception e) {
                }
            }
            if (data.containsKey("RID")) {
                String s = data.getString("RID");
                try {
                    receiverId = Integer.parseInt(s);
                } catch (Exception e) {
                }
            }
            if (data.containsKey("GID")) {
                String s = data.getString("GID");
                try {
                    groupId = Integer.parseInt(s);
                } catch (Exception e) {
                }
            }
            if (data.containsKey("GN")) {
                groupName = data.getString("GN");
            }
            if (data.containsKey("GMSG")) {
                groupMsg = data.getString("GMSG");
            }
            if (data.containsKey("GPID")) {
                String s = data.getString("GPID");
                try {
                    groupPicId = Integer.parseInt(s);
                } catch (Exception e) {
                }
            }
            if (data.containsKey("GPIDU")) {
                groupPicUrl = data.getString("GPIDU");
            }
            if (data.containsKey("RCUST")) {
                String s = data.getString("RCUST");
                try {
                    customerId = Integer.parseInt(s);
                } catch (Exception e) {
                }
            }


            // Logs every parsed field, so the message text also goes to the app log.
            AppLog.info("type: " + type + " serverapp " + serverAppIdString + " message " + message + " wearstring " + wearString
                    + " receiverUserID "
                    + receiverId + " senderNickname " + senderNickname + " senderID " + senderId + " senderprofilepicid " + senderPicId
                    + " groupID " + groupId + " groupname " + groupName + " grouppicid " + groupPicId + " groupMsg " + groupMsg +
                    " customerid " + customerId);
            AppLog.info("picmsgid " + picMsgId + " picmsgurl " + picMsgUrl + " senderPicURL " + senderPicUrl + " groupPicURL " + groupPicUrl);


            // Skip when there is an active connection to this server
            if (SessionManager.getInstance().isConnectedTo(serverAppId)
                    && QuatschaApp.getConnection().getStatus() == ConnectionStatusListener.ConnectionStatus.Connected) {
                // Returning here also skips scheduleNewsAlarm and the "lapu" timestamp.
                return false;
            }

            // Only notify for known customers
            boolean notificationIsOkay = false;
            // When isIrSet is false, notificationIsOkay stays false and every message is dropped.
            // A bundle without "RCUST" keeps customerId at -1, so it passes only if a stored
            // server user has customer -1.
            if (AppConfig.isIrSet()) {
                ArrayList<ServerUser> clearedCustomers = QuatschaApp.getLocalStore().getServerUsers(0);
                if (clearedCustomers != null && clearedCustomers.size() > 0) {
                    for (ServerUser su : clearedCustomers) {
                        if (su.customer == customerId) {
                            notificationIsOkay = true;
                            break;
                        }
                    }
                }
            }

            if (!notificationIsOkay) {
                AppLog.info("notificationIsOkay " + notificationIsOkay);
                return false;
            }

            // An unknown type matches no case; nothing is shown, but the alarm and timestamp below
            // still run.
            switch (type) {
                case "PM":
                    // The conversation is saved before showPmNotification runs, because that
                    // method rebuilds the summary from the store and must see this message
                    // alongside the earlier ones.
                    Conversation c = new Conversation(receiverId, serverAppId, senderNickname, senderPicId, senderPicUrl, sex,
                            senderId, message, picMsgId, picMsgUrl, wearString);
                    QuatschaApp.getLocalStore().saveNotification(c);

                    opLoadAvatars = showPmNotification(serverAppId, false);

                    break;

                // A single notification under tag "ntnews" and the server id, so it replaces the
                // news notification for the same server, and the reverse.
                case "M":
                    showMessageNotification(context, serverAppId, message, receiverId);
                    break;
                case "N":
                    showNewsNotificationForUser(context, serverAppId, message, receiverId);
                    break;
                case "GM":
                    // Group messages use the group constructor and take their text from "GMSG"
                    // rather than "M".
                    Conversation conversation = new Conversation(receiverId, serverAppId, groupId, groupName, groupPicId, groupPicUrl,
                            senderNickname, groupMsg, picMsgId, picMsgUrl, wearString);
                    QuatschaApp.getLocalStore().saveNotification(conversation);

                    opLoadAvatars = showPmNotification(serverAppId, false);
                    break;
            }
        }

        // Reached by bundles that passed both checks and by bundles without "T".
        ChatCommands.scheduleNewsAlarm(context);

        // Stores the current time in milliseconds under the key "lapu".
        AppConfig.saveLong("lapu", System.currentTimeMillis());

        return opLoadAvatars;
    }

    /**
     * Public variant that sets lights only, so it never adds sound or vibration, whatever the
     * settings say. Tag "ntnews" with the server id means a newer call for the same server
     * replaces the visible notification, including those posted by the two private variants below.
     */
    public static void showNewsNotification(Context context, int serverIdInt, String message) {
        String title = context.getResources().getString(R.string.app_name);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "channel_news")
                .setSmallIcon(R.drawable.notif_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);

        Bitmap newsIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_news);

        drawCircleIcon(context, notificationBuilder, newsIcon);


        Intent intent = new Intent(context, WelcomeActivity.class);
        // A fresh action on every call makes the intent differ under Intent.filterEquals. With
        // request code 0 and no flags, getActivity therefore creates a new PendingIntent instead
        // of returning an older one that carries stale extras.
        intent.setAction("" + System.currentTimeMillis());
        intent.putExtra("S", serverIdInt);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);


        notificationBuilder.setContentIntent(pendingIntent);

        notificationBuilder.setCategory("msg");

        notificationBuilder.setPriority(0);
        notificationBuilder.setColor(0);

        // No sound or vibration default is added here, unlike the other two single-notification
        // methods.
        notificationBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

        Notification notification = notificationBuilder.build();

        // Post a notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify("ntnews", serverIdInt, notification);
    }

    /**
     * Same layout as showNewsNotification, but it adds the "RID" and "OPNEWS" extras and sound and
     * vibration taken from the settings.
     */
    private static void showNewsNotificationForUser(Context context, int serverIdInt, String message, int receiverId) {
        String title = context.getResources().getString(R.string.app_name);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "channel_news")
                .setSmallIcon(R.drawable.notif_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);

        Bitmap newsIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_news);

        drawCircleIcon(context, notificationBuilder, newsIcon);

        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.setAction("" + System.currentTimeMillis());
        intent.putExtra("S", serverIdInt);
        try {
            intent.putExtra("RID", receiverId);
        } catch (Exception e) {
        }

        try {
            intent.putExtra("OPNEWS", true);
        } catch (Exception e) {
        }

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setCategory("msg");
        notificationBuilder.setPriority(0);
        notificationBuilder.setColor(0);

        int defaults = Notification.DEFAULT_LIGHTS;

        // Sound is added only when the mode is exactly 0, while showMessageNotification adds it
        // for any mode except 2. With mode 1, for example, news arrives silently and messages make
        // a sound. Vibration follows the same split.
        if (SettingsManager.getSoundMode(null) == 0) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (SettingsManager.getVibrateMode(null) == 0) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        notificationBuilder.setDefaults(defaults);

        Notification notification = notificationBuilder.build();

        // Post a notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify("ntnews", serverIdInt, notification);
    }

    /**
     * Uses the PM icon and the "channel_news" channel, and posts under the same tag and id as the
     * news notifications for this server.
     */
    private static void showMessageNotification(Context context, int serverIdInt, String message, int receiverId) {
        String title = context.getResources().getString(R.string.app_name);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "channel_news")
                .setSmallIcon(R.drawable.notif_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true);

        Bitmap newsIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_pm);

        drawCircleIcon(context, notificationBuilder, newsIcon);

        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.setAction("" + System.currentTimeMillis());
        // The "RID" extra is added after setFlags; the order does not matter, because the extras
        // are read only when the PendingIntent fires.
        intent.putExtra("S", serverIdInt);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            intent.putExtra("RID", receiverId);
        } catch (Exception e) {
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        notificationBuilder.setContentIntent(pendingIntent);
        notificationBuilder.setCategory("msg");
        notificationBuilder.setPriority(0);
        notificationBuilder.setColor(0);

        int defaults = Notification.DEFAULT_LIGHTS;

        // Sound and vibration are on unless the setting is 2; the same rule applies in
        // showPmNotification.
        if (SettingsManager.getSoundMode(null) != 2) {
            defaults |= Notification.DEFAULT_SOUND;
        }
        if (SettingsManager.getVibrateMode(null) != 2) {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        notificationBuilder.setDefaults(defaults);

        Notification notification = notificationBuilder.build();

        // Post a notification
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify("ntnews", serverIdInt, notification);
    }

    /**
     * Rebuilds one summary from every stored conversation of the server. Returns true only when it
     * started picture downloads and posted nothing; in every other case it returns false.
     */
    private static boolean showPmNotification(int serverId, boolean forceShow) {

        Context context = QuatschaApp.getAppContext();
        Resources res = context.getResources();
        // Get conversations
        ArrayList<Conversation> conversations = QuatschaApp.getLocalStore().getPmNotifications(serverId);
        int messageCount = 0;

        // With no stored conversations, for example after DeleteNotificationReceiver cleared them,
        // nothing is posted.
        if (conversations.size() == 0) {
            return false;
        } else {

            boolean refreshProfileImages = false;
            // Check for missing profile pictures


            if (!forceShow) {
                // The download thread calls back with forceShow true, which skips this check, so a
                // failed download cannot start another round.
                refreshProfileImages = downloadMissingPictures(conversations, serverId);
            }

            // Check if we have to load pictures
            if (refreshProfileImages) {
                // Nothing is posted yet; the download thread calls this method again once its
                // downloads finish.
                return true;
            }


            // The first stored entry drives the single-conversation content and the extras of the
            // settings and open intents.
            Conversation last = conversations.get(0);

            // Create main builder
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "channel_pm")
                    .setAutoCancel(true);

            // The children posted below use the same "messages" group, so they bundle under this
            // summary.
            notificationBuilder.setGroup("messages");
            notificationBuilder.setGroupSummary(true);


            // With more than one conversation the summary shows one inbox line per conversation;
            // otherwise the single branch below shows the one message in full.
            if (conversations.size() > 1) {

                // Multi message, add summary
                NotificationCompat.InboxStyle notificationSummaryBuilder = new NotificationCompat.InboxStyle();

                StringBuilder senders = new StringBuilder();

                int i = 0;
                for (Conversation c : conversations) {
                    // Each line shows the display name in bold, cut to 20 characters by
                    // truncateText, followed by the last message.
                    notificationSummaryBuilder.addLine(Html.fromHtml("<b>" + truncateText(c.getDisplayName(), 20) + "</b> " + c.lastMessage));
                    senders.append(c.getDisplayName());
                    ++i;
                    // The comma goes only before another entry, so three senders give "A, B, C"
                    // with no trailing comma.
                    if (i < conversations.size()) {
                        senders.append(", ");
                    }
                    // The total of new messages across all conversations picks the plural form of
                    // the title, e.g. 2 + 3 gives "5" new messages.
                    messageCount += c.newMsgCount;

                    // Per-conversation child notifications are built only when a wear app is
                    // present; otherwise the summary alone is posted.
                    if (AppConfig.hasWearApp2) {
                        // Wearable builder
                        NotificationCompat.WearableExtender notificationWearableBuilderGroup = new NotificationCompat.WearableExtender();

                        NotificationCompat.Builder notificationBuilderChild = new NotificationCompat.Builder(context, "channel_pm")
                                .setAutoCancel(true);
                        notificationBuilderChild.setGroup("messages");
                        // The sort key is the 1-based position of the conversation in the stored
                        // list.
                        notificationBuilderChild.setSortKey("" + i);

                        notificationBuilderChild.setSmallIcon(R.drawable.notif_icon);

                        // In group conversations the sender's name is shown in bold ahead of the
                        // message.
                        notificationBuilderChild.setContentText(c.isGroup
                                ? (CharSequence) Html.fromHtml("<b>" + truncateText(c.senderName, 20) + "</b> " + c.lastMessage)
                                : (CharSequence) c.lastMessage);

                        notificationBuilderChild.setContentTitle(c.getDisplayName());

                        // Add large picture or not for child builder (in case it hasPicMsg)

                        if (c.hasPicMsg) {
                            Bitmap bm = c.getPicMsgBitmap();
                            if (bm != null) {

                                // The picture is attached only when the message-image setting is
                                // 0; otherwise the child shows text only.
                                if (SettingsManager.getNotifyMsgImage(null) == 0) {
                                    // Add style for normal notifications (first page)
                                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                                    bigPictureStyle.bigPicture(bm);
                                    notificationBuilderChild.setStyle(bigPictureStyle);

                                    // Apply as background on wear
                                    NotificationCompat.WearableExtender bigPictureWearExtender = new NotificationCompat.WearableExtender()
                                            .setHintShowBackgroundOnly(true)
                                            .setBackground(bm)
                                            .setHintHideIcon(false);
                                    // Adds the picture as an extra page that shows only the
                                    // background on the watch.
                                    notificationWearableBuilderGroup.addPage(new NotificationCompat.Builder(context, "channel_pm").extend(bigPictureWearExtender).build());
                                }

                            }

                        }

                        // Add big text for current user on wearable (if wearString available)
                        if (!TextUtils.isEmpty(c.wearableString)) {
                            NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
                            bigTextStyle.bigText(Html.fromHtml(c.wearableString));
                            notificationWearableBuilderGroup.addPage(new NotificationCompat.Builder(context, "channel_pm").setStyle(bigTextStyle).build());
                        }


                        // Add wearable builder
                        notificationBuilderChild.extend(notificationWearableBuilderGroup);

                        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                        // Children use tag "ntpm" with id serverId + i + 10, where i is already
                        // 1-based. For server 5 with three conversations, the children get 16, 17
                        // and 18, while the summary uses 5.
                        notificationManager.notify("ntpm", serverId + i + 10, notificationBuilderChild.build());
                    }
                }

                // The same count-based title is used for the expanded inbox and, below, for the
                // collapsed title.
                notificationSummaryBuilder.setBigContentTitle(res.getQuantityString(R.plurals.notif_new_messages, messageCount, messageCount));

                // Add summary
                notificationBuilder.setStyle(notificationSummaryBuilder);

                // Add main title
                notificationBuilder.setContentText(senders.toString());
                notificationBuilder.setContentTitle(res.getQuantityString(R.plurals.notif_new_messages, messageCount, messageCount));
                notificationBuilder.setSmallIcon(R.drawable.notif_icon);

            } else {
                // Only add last msg
                messageCount = messageCount + last.newMsgCount;

                CharSequence msg;
                // Group conversations show the sender in bold before the text, as the children do.
                if (last.isGroup) {
                    msg = Html.fromHtml("<b>" + truncateText(last.senderName, 20) + "</b> " + last.lastMessage);
                } else {
                    msg = last.lastMessage;
                }
                notificationBuilder.setContentText(msg);
                notificationBuilder.setContentTitle(last.getDisplayName());
                notificationBuilder.setLargeIcon(last.getAvatar(false)).setSmallIcon(R.drawable.notif_icon);

                // Add style
                NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();

                // This big-text style is replaced at the setStyle call below when a picture is
                // shown, because the last setStyle wins.
                bigTextStyle.bigText(msg);
                notificationBuilder.setStyle(bigTextStyle);

                // Wearable builder
                NotificationCompat.WearableExtender notificationWearableBuilder = new NotificationCompat.WearableExtender();
                // The avatar serves as the watch background for the single-conversation page.
                notificationWearableBuilder.setBackground(last.getAvatar(true)).setHintHideIcon(false);

                if (last.hasPicMsg) {
                    Bitmap bm = last.getPicMsgBitmap();
                    if (bm != null) {

                        // The same setting gates the picture here as in the child notifications.
                        if (SettingsManager.getNotifyMsgImage(null) == 0) {
                            // Add style for normal notifications (first page)
                            NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                            bigPictureStyle.bigPicture(bm);
                            notificationBuilder.setStyle(bigPictureStyle);

                            // Apply as background on wear
                            NotificationCompat.WearableExtender bigPictureWearExtender = new NotificationCompat.WearableExtender()
                                    .setHintShowBackgroundOnly(true)
                                    .setBackground(bm)
                                    .setHintHideIcon(false);
                            notificationWearableBuilder.addPage(new NotificationCompat.Builder(context, "channel_pm").extend(bigPictureWearExtender).build());

                        }

                    }

                }

                // Add big text for current user on wearable (if wearString available)
                if (!TextUtils.isEmpty(last.wearableString)) {
                    NotificationCompat.BigTextStyle bigTextStyleWearable = new NotificationCompat.BigTextStyle();
                    bigTextStyleWearable.bigText(Html.fromHtml(last.wearableString));
                    notificationWearableBuilder.addPage(new NotificationCompat.Builder(context, "channel_pm").setStyle(bigTextStyleWearable).build());
                }

                // Inline reply for a single private conversation; PrivateMessageReplyReceiver sends it to RID.
                if (!last.isGroup) {
                    // Private conversations only; group conversations get no reply action.
                    // FLAG_CANCEL_CURRENT replaces any earlier reply PendingIntent, so its extras
                    // always name the current sender.
                    Intent replyIntent = new Intent(context, PrivateMessageReplyReceiver.class);
                    replyIntent.putExtra("S", serverId);
                    replyIntent.putExtra("RID", last.senderId);
                    // PrivateMessageReplyReceiver reads the typed text under the same RemoteInput
                    // key "a.c.vr", so the two keys must stay equal.
                    NotificationCompat.Action replyAction = new NotificationCompat.Action.Builder(R.drawable.notif_icon, res.getString(R.string.entermessage_answer),
                            PendingIntent.getBroadcast(context, 0, replyIntent, PendingIntent.FLAG_CANCEL_CURRENT))
                            .addRemoteInput(new RemoteInput.Builder("a.c.vr").setLabel(res.getString(R.string.entermessage_answer)).build()).build();
                    notificationBuilder.addAction(replyAction);
                    // The same action is added to the wearable extender so the reply is also
                    // offered on the watch.
                    notificationWearableBuilder.addAction(replyAction);
                }

                // The extender is applied only in the single branch; the multi branch puts its
                // wear content into the child notifications instead.
                notificationBuilder.extend(notificationWearableBuilder);
            }

            notificationBuilder.setVisibility(0);

            NotificationCompat.Builder dummyBuilder = new NotificationCompat.Builder(context, "channel_pm")
                    .setSmallIcon(R.drawable.notif_icon)
                    .setColor(QuatschaApp.getAppContext().getResources().getColor(R.color.notification_circle_background));


            // The public version carries only counts, with no names or text. For example, "3 new
            // messages" and "2 conversations" appear where Android hides the full content.
            dummyBuilder.setContentTitle(res.getQuantityString(R.plurals.notif_new_messages, messageCount, messageCount));
            dummyBuilder.setContentText(res.getQuantityString(R.plurals.notif_dialogcount, conversations.size(), conversations.size()));

            notificationBuilder.setPublicVersion(dummyBuilder.build());

            // Add settings action
            Intent settingsIntent = new Intent(context, WelcomeActivity.class);
            settingsIntent.putExtra("S", serverId);
            // "RID" comes from the first stored conversation, even when several are summarised.
            settingsIntent.putExtra("RID", last.receiverId);
            settingsIntent.putExtra("OPMNOSET", true);
            if (last.hasPicMsg) {
                settingsIntent.putExtra("IMGMSG", true);
            }
            settingsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The action "wa" makes this intent differ from the content intent, which has no
            // action, under Intent.filterEquals. Both use request code 0 and FLAG_CANCEL_CURRENT,
            // so without it the later getActivity call would cancel this PendingIntent.
            settingsIntent.setAction("wa");
            PendingIntent settingsPendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            notificationBuilder.addAction(R.drawable.ic_notifications_black_24dp, res.getString(R.string.menu_settings), settingsPendingIntent);


            // Add action to open conversation (or overview if multiple)

            Intent intent = new Intent(context, WelcomeActivity.class);

            intent.putExtra("S", serverId);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("RID", last.receiverId);
            // Several conversations open the overview via "OPMTHREAD"; a single one opens its
            // group by "GID" or its private chat by "SID".
            if (conversations.size() > 1) {
                // Open overview
                intent.putExtra("OPMTHREAD", true);
            } else if (last.isGroup) {
                // Open group chat
                intent.putExtra("GID", last.groupId);
            } else {
                // Open chat
                intent.putExtra("SID", last.senderId);
            }


            // FLAG_CANCEL_CURRENT discards the PendingIntent from the previous summary, so a tap
            // always carries the current extras.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            // Set intent
            notificationBuilder.setContentIntent(pendingIntent);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setColor(QuatschaApp.getAppContext().getResources().getColor(R.color.notification_circle_background));
            notificationBuilder.setCategory("msg");
            // Priority is 1 only for exactly one conversation with at most one new message. One
            // conversation with 3 new messages, or any two conversations, gives 0.
            notificationBuilder.setPriority(conversations.size() == 1 && last.newMsgCount <= 1 ? 1 : 0);

            int defaults = Notification.DEFAULT_LIGHTS;

            if (SettingsManager.getSoundMode(null) != 2) {
                defaults |= Notification.DEFAULT_SOUND;
            }
            if (SettingsManager.getVibrateMode(null) != 2) {
                defaults |= Notification.DEFAULT_VIBRATE;
            }
            notificationBuilder.setDefaults(defaults);


            // Add intent when deleted by user
            Intent deleteIntent = new Intent(QuatschaApp.getAppContext(), DeleteNotificationReceiver.class);
            // Dismissing the summary broadcasts "S" and "PM" to DeleteNotificationReceiver, which
            // clears the stored conversations, so the next message starts a fresh summary.
            deleteIntent.putExtra("S", serverId);
            deleteIntent.putExtra("T", "PM");
            notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT));

            Notification notification = notificationBuilder.build();

            // Post a notification
            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
            // Tag "ntpm" and the server id identify the summary, so each rebuild replaces the
            // previous one for that server.
            notificationManager.notify("ntpm", serverId, notification);

        }

        return false;
    }

    /**
     * Returns null for null input, and leaves strings shorter than length unchanged. Otherwise it
     * keeps length - 3 characters and adds "...": with length 20, a 20-character name becomes 17
     * characters plus "...", while a 19-character name is returned unchanged.
     */
    private static String truncateText(String str, int length) {
        if (str == null) {
            return null;
        }
        // Values of length below 3 return the string whole, so length - 3 can never be negative in
        // substring.
        if (str.length() < length || length < 3) {
            return str;
        }
        return str.substring(0, length - 3) + "...";
    }

    /**
     * Collects the cache keys of pictures not yet cached, each with its URL, and downloads them on
     * a background thread. It returns true as soon as any download has started, before it
     * finishes.
     */
    private static boolean downloadMissingPictures(ArrayList<Conversation> conversations, int serverId) {


        // Capacity 4 with load factor 2. Using the cache key as map key means a picture listed
        // twice is downloaded once.
        final Map<String, String> missingPicsUrls = new HashMap<String, String>(4, 2);
        // For one conversation it checks the message picture and either the group picture or the
        // sender avatar. An id of 0 or -1, the parse default, means there is no picture to fetch.
        if (conversations.size() == 1) {
            // Avatar
            Conversation c = conversations.get(0);
            if (c.hasPicMsg) {
                if (loadCachedBitmap(c.picMsgImageKey) == null) {
                    missingPicsUrls.put(c.picMsgImageKey, c.picMsgUrl);
                }
            }
            if (c.isGroup) {
                if (c.groupPicId > 0) {
                    if (loadCachedBitmap(c.groupImageKey) == null) {
                        missingPicsUrls.put(c.groupImageKey, c.groupPicUrl);
                    }
                }
            } else {
                if (c.senderPicId > 0) {
                    if (loadCachedBitmap(c.profileImageKey) == null) {
                        missingPicsUrls.put(c.profileImageKey, c.senderPicUrl);
                    }
                }
            }
        } else {
            // Check if wearables are being used
            if (!AppConfig.hasWearApp2) {
                return false;
            }
            // Only message pictures are checked here, because the wear children are the only
            // multi-conversation views that show images.
            for (Conversation c : conversations) {
                if (c.hasPicMsg) {
                    if (loadCachedBitmap(c.picMsgImageKey) == null) {
                        missingPicsUrls.put(c.picMsgImageKey, c.picMsgUrl);
                    }
                }
            }
        }


        if (missingPicsUrls.size() > 0) {
            AppLog.info("neededpics: " + missingPicsUrls.size());

            final int finalserverId = serverId;
            new Thread("pics") {
                @Override
                public void run() {
                    super.run();
                    // Downloads run one after another. A failure is logged and the loop moves on,
                    // and the forced rebuild after the loop runs even if every download failed.
                    for (Map.Entry<String, String> entry : missingPicsUrls.entrySet()) {
                        AppLog.info("Request pic " + entry.getKey() + " from " + entry.getValue());

                        try {
                            // A malformed or empty URL throws here and is caught below, so that
                            // entry is skipped.
                            URL url = new URL(entry.getValue());

                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

                            try {
                                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());

                                // The stream is stored under the same key that loadCachedBitmap
                                // checks, so the forced rebuild finds it in the cache.
                                CacheableBitmapDrawable cachedBm = QuatschaApp.getImageCache().put(entry.getKey(), in);
                                if (cachedBm != null) {
                                    AppLog.info("CACHED");
                                }
                            } finally {
                                // Disconnects even when reading or caching throws, before the
                                // outer catch logs the error.
                                connection.disconnect();
                            }
                        } catch (Exception e) {
                            AppLog.error("loadpics", e);
                        }

                    }


                    // Show the notification again, now with the loaded pictures
                    showPmNotification(finalserverId, true);
                }// end run
            }.start();
        }

        // The thread may still be running; the caller posts nothing until the thread's forced
        // call.
        return missingPicsUrls.size() > 0;
    }

    /**
     * Returns null for a null key, a cache miss, an exception or an OutOfMemoryError. Callers
     * treat every such case as a missing picture that needs downloading.
     */
    private static CacheableBitmapDrawable loadCachedBitmap(String key) {
        if (key != null) {
            try {
                CacheableBitmapDrawable bm = QuatschaApp.getImageCache().get(key);
                return bm;
            } catch (Exception e) {
                AppLog.error("", e);
            } catch (OutOfMemoryError err) {
                // Requests garbage collection after the OutOfMemoryError; the error is then logged
                // and null returned.
                System.gc();
                AppLog.error("", err);
            }
        }
        return null;
    }


    /**
     * Draws the icon centred on a filled circle and sets the result as the large icon.
     */
    private static void drawCircleIcon(Context context, NotificationCompat.Builder notificationBuilder, Bitmap icon) {
        // A 40 dp square bitmap; the circle drawn on it has a 20 dp radius centred at 20 dp, so it
        // fills the bitmap edge to edge.
        Bitmap bgbitmap = Bitmap.createBitmap(UIUtils.dpToPx(40), UIUtils.dpToPx(40), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(context.getResources().getColor(R.color.notification_circle_background));

        Canvas canvas = new Canvas(bgbitmap);
        // If dpToPx(20) returns 60 and the icon is 48 px wide, the icon's left edge lands at 60 -
        // 24 = 36.
        canvas.drawCircle(UIUtils.dpToPx(20), UIUtils.dpToPx(20), UIUtils.dpToPx(20), paint);

        // Draw the icon centered on the circle
        canvas.drawBitmap(icon, UIUtils.dpToPx(20) - icon.getWidth() / 2, UIUtils.dpToPx(20) - icon.getHeight() / 2, paint);


        notificationBuilder.setLargeIcon(bgbitmap);
    }


}
