/*
 * Keeps one SQLite database in static fields, so every DataAccess instance shares the same helper,
 * connection, worker thread and job queue, and open() must run before any query because every
 * method uses the static db. It stores news items, user profiles, per-server option lists, keyed
 * long values, serveruser rows and message-notification counts, each read and written per server
 * or application id. Writers either upsert, by first looking a row up and then calling insert or
 * update, or replace a server's rows by deleting them and inserting the new list inside one
 * transaction. Most readers log failures and return an empty collection, zero or null instead of
 * throwing, and close their cursors in finally blocks. run() lets the class act as a worker that
 * drains the queue, and close() stops that worker before closing the connection.
 */
package at.meldalin.quatscha.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import at.meldalin.quatscha.QuatschaApp;
import at.meldalin.quatscha.common.AppLog;
import at.meldalin.quatscha.common.NewsManager;
import at.meldalin.quatscha.common.SessionManager;
import at.meldalin.quatscha.entities.ServerUser;
import at.meldalin.quatscha.entities.User;
import at.meldalin.quatscha.entities.LabelEntry;
import at.meldalin.quatscha.entities.OptionItem;
import at.meldalin.quatscha.entities.Conversation;
import at.meldalin.quatscha.entities.NewsItem;
import at.meldalin.quatscha.entities.UserAttributeOption;
import at.meldalin.quatscha.entities.MediaItem;
import at.meldalin.quatscha.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Vector;

public class DataAccess
  implements Runnable
{
  /**
   * Static, so the helper built by the most recent constructor call is the one that open() and
   * reset() use for every instance.
   */
  private static DatabaseHelper dbHelper;
  private static SQLiteDatabase db;
  private static Thread thread;
  private static boolean running = false;
  /**
   * Jobs are taken from the end of this Vector, so the job added most recently runs first.
   */
  private static Vector<Runnable> queue;

  public DataAccess(Context context)
  {
    // The database version given here is also the number reset() passes twice to onUpgrade, so the
    // two must change together.
    dbHelper = new DatabaseHelper(context, "quatscha.db", null, 61);
  }

  public final void open()
  {
    // Stops the worker and closes any earlier connection first, so calling open() twice still
    // leaves exactly one connection.
    close();
    try
    {
      db = dbHelper.getWritableDatabase();
    }
    catch (SQLException e)
    {
      // When the file cannot be opened for writing, a read-only handle is used instead, so later
      // inserts, updates and deletes through db cannot succeed.
      AppLog.warn("DB notWriteable!");
      db = dbHelper.getReadableDatabase();
    }
    catch (Exception e)
    {
      // Any other error is only logged and db keeps whatever it held after close(), so isOpen() is
      // the way to check whether opening worked.
      AppLog.error("open DB", e);
    }
  }

  public final void close()
  {
    // The worker is stopped before the connection closes, so its loop stops taking new jobs.
    stopThread();
    try
    {
      if (db != null) {
        db.close();
      }
    }
    catch (Exception e)
    {      
      AppLog.error("DB close " + e.toString(), e);
    }
  }

  public final void reset()
  {
    try
    {
      // Passing the same old and new version hands the open database to the helper's upgrade
      // routine, which decides what is dropped or recreated. getLocations and getLongValue call
      // this when a query reports a missing table.
      dbHelper.onUpgrade(db, 61, 61);
    }
    catch (Exception e)
    {
      AppLog.error("DB delete", e);
    }
  }

  public final boolean isOpen()
  {
    return (db != null) && (db.isOpen());
  }

  @Override
  public void run()
  {
    // Loops until running is cleared; stopThread() also interrupts, which ends a wait or sleep
    // early so the condition is checked again.
    while (running)
      try {
        if (queue.size() > 0) {
          // Takes the newest job first; remove(Object) then drops the first entry equal to it from
          // the queue.
          Runnable job = (Runnable)queue.lastElement();
          queue.remove(job);
          job.run();
          try
          {
            // Pauses between consecutive jobs; an interrupt during the pause is swallowed and the
            // loop re-checks running.
            Thread.sleep(50L);
          }
          catch (InterruptedException ignored)
          {
          }
          continue;
        }
        try
        {
          // When the queue is empty the worker idles until another thread calls notify on this
          // same thread object or interrupts it; wait needs that object's monitor, which is why
          // the block locks it.
          synchronized (thread) {
            thread.wait();
          }
        }
        catch (InterruptedException ignored)
        {
        }
      }
      catch (Exception e) {
        // Any exception from a job ends the worker: all pending jobs are dropped and the shared
        // thread reference and running flag are reset.
        AppLog.error("DATAACCESS THREAD RUN ", e);
        queue.clear();
        synchronized (this) {
          thread = null;
          running = false;
        }
      }
  }

  private synchronized void stopThread()
  {
    // Only acts when a worker exists; interrupt wakes it from wait() or sleep() so it sees that
    // running is now false.
    if (thread != null) {
      running = false;
      thread.interrupt();
      thread = null;
    }
  }

  /**
   * The stored tables only. The cache directory stays, since a shared image waits there
   * ("externalFile.jpg") for its upload after the connection is reset.
   */
  public synchronized void clear()
  {
    // Removes every row of these eight tables for all servers at once; the tables news,
    // serveruser, aecategories and notification_pm are not in this list and keep their rows.
    db.delete("locations", null, null);
    db.delete("languages", null, null);
    db.delete("users", null, null);
    db.delete("longvalues", null, null);
    db.delete("user_details", null, null);
    db.delete("user_details_loveat", null, null);
    db.delete("userlists", null, null);
    db.delete("qzcategories", null, null);
  }

  public synchronized void clearAll()
  {
    clear();

    File dir = QuatschaApp.getAppContext().getCacheDir();
    // Deletes only the entries directly inside the cache directory; File.delete does not remove a
    // subdirectory that still holds files.
    for (File efile : dir.listFiles())
      efile.delete();
  }

  public final synchronized boolean insertNewsItems(int serverID, Collection<NewsItem> items)
  {
    // The known ids come from the session's server id with type 0, not from the serverID argument.
    // Items whose newsId is already stored are set aside for an update instead of an insert.
    // Example: incoming ids 5 and 7 with only 5 stored give one insert for 7 and one update for 5.
    Set<Integer> dbNewsIds = getAllNewsIds(SessionManager.getInstance().getServerId(), 0);
    SQLiteStatement insertStmt = null;
    boolean returnValue = false;

    ArrayList<NewsItem> updateNewsList = new ArrayList<NewsItem>();
    try {
      // All inserts share one transaction; a failing row is logged by the inner catch and skipped,
      // so the remaining rows are still committed.
      db.beginTransaction();
      for (NewsItem n : items) {
        if (dbNewsIds.contains(Integer.valueOf(n.newsId)))
        {
          updateNewsList.add(n);
          continue;
        }

        try {
          // A fresh statement is compiled for each item and closed again in the inner finally.
          insertStmt = db.compileStatement("INSERT INTO news (serverID,userID,newsID,statusFlag,timestamp,type,title,message,contentImageType,contentImageID,actionType,livecontentID,classiccontentID,surveyURL,blogURL,senderID,rawString) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
          int index = 1;
          insertStmt.bindLong(index++, serverID);
          // The userID column is always written as 0 for news rows.
          insertStmt.bindLong(index++, 0L);
          insertStmt.bindLong(index++, n.newsId);
          insertStmt.bindLong(index++, n.flags);
          insertStmt.bindLong(index++, n.timestamp);
          insertStmt.bindLong(index++, n.protocol);
          insertStmt.bindString(index++, n.title);
          insertStmt.bindString(index++, n.message);
          insertStmt.bindLong(index++, n.contentType);
          insertStmt.bindLong(index++, n.contentImageId);
          insertStmt.bindLong(index++, n.newsType);
          // Extras keys map to columns in bind order: 1 to livecontentID, 2 to classiccontentID, 3
          // to surveyURL, 5 to blogURL and 4 to senderID, and a missing key stores 0 or an empty
          // string. A value of another type makes its cast throw, and that item is then logged and
          // skipped.
          if (n.extras.get(Integer.valueOf(1)) != null)
            insertStmt.bindLong(index++, ((Integer)n.extras.get(Integer.valueOf(1))).intValue());
          else {
            insertStmt.bindLong(index++, 0L);
          }
          if (n.extras.get(Integer.valueOf(2)) != null)
            insertStmt.bindLong(index++, ((Integer)n.extras.get(Integer.valueOf(2))).intValue());
          else {
            insertStmt.bindLong(index++, 0L);
          }
          if (n.extras.get(Integer.valueOf(3)) != null)
            insertStmt.bindString(index++, (String)n.extras.get(Integer.valueOf(3)));
          else {
            insertStmt.bindString(index++, "");
          }
          if (n.extras.get(Integer.valueOf(5)) != null)
            insertStmt.bindString(index++, (String)n.extras.get(Integer.valueOf(5)));
          else {
            insertStmt.bindString(index++, "");
          }
          if (n.extras.get(Integer.valueOf(4)) != null)
            insertStmt.bindLong(index++, ((Integer)n.extras.get(Integer.valueOf(4))).intValue());
          else {
            insertStmt.bindLong(index++, 0L);
          }
          // A null rawString is stored as an empty string, since bindString does not accept null.
          insertStmt.bindString(index++, n.rawString != null ? n.rawString : "");
          insertStmt.execute();
        }
        catch (Exception e)
        {
          e.printStackTrace();
          AppLog.error(e.getMessage(), e);
        } finally {
          if (insertStmt != null) {
            insertStmt.close();
          }
        }
      }

      db.setTransactionSuccessful();
    }
    catch (Exception e)
    {
      AppLog.error("", e);
      e.printStackTrace();
    } finally {
      db.endTransaction();
      if (insertStmt != null) {
        insertStmt.close();
      }
    }

    // Updates run only after the transaction has ended, each as its own write, and again use the
    // session's server id.
    for (NewsItem n : updateNewsList) {
      AppLog.info("UPDATE: UPDATE newsId=" + n.newsId);
      updateNews(SessionManager.getInstance().getServerId(), n);
    }

    // The result is true in every case, because errors above are only logged and never change it.
    returnValue = true;

    return returnValue;
  }

  public final void updateStatusFlag(int serverId, int newsId, int statusFlag)
  {
    ContentValues values = new ContentValues(1);
    values.put("statusFlag", Integer.valueOf(statusFlag));
    // Replaces the whole flag value rather than setting a single bit, the same way markNewsRead
    // writes it.
    db.update("news", values, "newsID=? AND serverID=?", new String[] { "" + newsId, "" + serverId });
  }

  public final void updateNews(int serverId, NewsItem n)
  {
    // Only the flag, time, title, message and rawString change; the type, content and extras
    // columns keep the values they were inserted with.
    ContentValues values = new ContentValues(5);
    values.put("statusFlag", Integer.valueOf(n.flags));
    values.put("timestamp", Long.valueOf(n.timestamp));
    values.put("title", n.title);
    values.put("message", n.message);
    values.put("rawString", n.rawString);

    // count is 0 when no row matches, and in that case nothing is inserted.
    long count = db.update("news", values, "newsID=? AND serverID=?", new String[] { "" + n.newsId, "" + serverId });

    AppLog.info("Updated " + count + " NEWS: newsId=" + n.newsId + ", statusFlag=" + n.flags + ", timestamp=" + n.timestamp + ", title=" + n.title + ", message= " + n.message + ", rawString=" + n.rawString);
  }

  public final Cursor getNewsCursor(int serverId, int type)
  {
    Cursor c = null;
    try {
      // The type filter is appended straight after serverID=?, so NewsManager must return text
      // that continues the WHERE clause. Rows sort by statusFlag ascending, then newest first:
      // with flags 0 and 1, unread rows come first, then the separator if the filter keeps it,
      // since it has flag 1 and a far-future time, then read rows.
      c = db.query("news", null, "serverID=?" + NewsManager.getTypeFilter(type, true), new String[] { "" + serverId }, null, null, "statusFlag,timestamp desc", null);

      // On success the cursor is returned open and already on its first row, and the caller must
      // close it; no rows or an error give null, with the cursor closed here.
      if (c.moveToFirst())
      {
        return c;
      }
    }
    catch (Exception e) {
      if (c != null) try {
          c.close();
        }
        catch (Exception ignored)
        {
        }
      return null;
    }
    try {
      c.close();
    }
    catch (Exception ignored)
    {
    }
    return null;
  }

  public final Set<Integer> getAllNewsIds(int serverId, int type)
  {
    Cursor c = null;
    Set<Integer> ids = new HashSet<Integer>();
    try {
      // Returns an empty set on error. The second argument to getTypeFilter is false here and in
      // deleteNewsForServer, and true only in getNewsCursor.
      c = db.query("news", new String[] { "newsID" }, "serverID=?" + NewsManager.getTypeFilter(type, false), new String[] { "" + serverId }, null, null, null);

      while (c.moveToNext())
        ids.add(Integer.valueOf(c.getInt(0)));
    }
    catch (Exception e) {
      AppLog.error("getAllNewsIDs", e);
    }
    finally {
      if (c != null) try { c.close(); } catch (Exception ignored) {
        }
    }
    return ids;
  }

  public final int getUnreadNewsCount(int serverId)
  {
    int n = 0;
    Cursor c = null;
    try {
      // A row counts as unread when bit 1 of statusFlag is clear; the bound "1" is text, and
      // SQLite converts both operands of & to integers. Example: flags 0 and 2 count as unread,
      // flags 1 and 3 do not. Errors or no row give 0.
      c = db.query("news", new String[] { "count(*)" }, "serverID=? AND (statusFlag & ?) = 0", new String[] { "" + serverId, "1" }, null, null, null);

      if (c.moveToNext())
        n = c.getInt(0);
    }
    catch (Exception e) {
      AppLog.error("getNumberOfUnreadNews", e);
    }
    finally {
      if (c != null) try { c.close(); } catch (Exception ignored) {
        }
    }
    return n;
  }

  public final Set<Integer> getUnreadNewsIds(int serverId)
  {
    Cursor c = null;
    Set<Integer> ids = new HashSet<Integer>();
    try {
      // Uses the same unread test as getUnreadNewsCount; an error leaves the set empty or partly
      // filled.
      c = db.query("news", new String[] { "newsID" }, "serverID=? AND (statusFlag & ?) = 0", new String[] { "" + serverId, "1" }, null, null, null);

      while (c.moveToNext())
        ids.add(Integer.valueOf(c.getInt(0)));
    }
    catch (Exception e) {
      AppLog.error("getIDsUnreadNews", e);
    }
    finally {
      if (c != null) try { c.close(); } catch (Exception ignored) {
        }
    }
    return ids;
  }

  public final void insertSeparator(int serverId)
  {
    SQLiteStatement insertStmt = null;
    Cursor c = null;
    try {
      // Type 10 marks the separator row. If this check itself fails, the error is only logged and
      // the insert below still runs.
      c = db.query("news", new String[] { "newsID" }, "serverID=? AND type=?", new String[] { "" + serverId, "10" }, null, null, null);

      // a separator already exists for this server
      if ((c != null) && (c.moveToFirst()))
      {
        // The finally block still closes the cursor on this early return.
        return;
      }
    }
    catch (Exception e)
    {
      AppLog.error("insertSeparatorItem", e);
    } finally {
      if (c != null) try { c.close(); } catch (Exception ignored) {
        }
    }
    try {
      db.beginTransaction();

      try {
        // Only four columns are set and the rest take their table defaults; statusFlag 1 keeps the
        // separator out of the unread count and unread ids.
        insertStmt = db.compileStatement("INSERT INTO news (serverID,statusFlag,type,timestamp) VALUES (?,?,?,?)");
        insertStmt.bindLong(1, serverId);
        insertStmt.bindLong(2, 1L);
        insertStmt.bindLong(3, 10L);
        // far in the future so the separator sorts ahead of all news
        insertStmt.bindLong(4, 3153600000000L + System.currentTimeMillis());
        insertStmt.execute();
      }
      catch (Exception e)
      {
        AppLog.error("", e);
      } finally {
        if (insertStmt != null)
          insertStmt.close();
      }

      db.setTransactionSuccessful();
    }
    catch (Exception e)
    {
      AppLog.error("", e);
    } finally {
      db.endTransaction();
      if (insertStmt != null)
        insertStmt.close();
    }
  }

  public final void markNewsRead(int serverId, Set<Integer> newsids)
  {
    ContentValues values = new ContentValues(1);
    // Overwrites statusFlag with 1 rather than setting one bit, so any other flag bits are lost.
    // Each id is its own update outside any transaction, and an empty set updates nothing and logs
    // 0.
    values.put("statusFlag", "1");

    int count = 0;
    for (Integer id : newsids) {
      count += db.update("news", values, "serverID=? AND newsID=?", new String[] { "" + serverId, "" + id });

    }

    AppLog.info("updated news: " + count);
  }

  public final void deleteNews(int newsId, int serverId)
  {
    // The argument order here is newsId first, unlike the other news methods, which take serverId
    // first.
    db.delete("news", "newsID=? AND serverID=?", new String[] { "" + newsId, "" + serverId });
  }

  public final void deleteNewsForServer(int serverId, int type)
  {
    // Deletes this server's news that pass the type filter, using the same filter variant as
    // getAllNewsIds.
    db.delete("news", "serverID=?" + NewsManager.getTypeFilter(type, false), new String[] { "" + serverId });
  }

  /**
   * Builds the users row for a profile loaded at detail level viewMode. Each level adds columns to
   * those of the levels below it, so a lower level leaves the higher-level columns out and an
   * update keeps their stored values. Example: level 2 writes id, name, image, permission, status,
   * color and sex, but not age, flags or location.
   */
  private Pair<ContentValues, List<ContentValues>[]> buildUserValues(int serverId, User user, User dbUser)
  {
    int level = user.getViewMode();

    ContentValues v = new ContentValues();
    Pair res = new Pair();
    res.setFirst(v);
    long time = System.currentTimeMillis();

    if (level >= 1) {
      v.put("userID", Integer.valueOf(user.getUserId()));
      v.put("name", user.getNickname());
      v.put("imgID", Integer.valueOf(user.getProfileImage()));
      // permission is always written as 0, and color takes user.level, which readUser reads back
      // into level.
      v.put("permission", Integer.valueOf(0));
      v.put("nameAddon", user.getStatus());
      v.put("color", Integer.valueOf(user.level));
    }
    if (level >= 2) {
      v.put("sex", Integer.valueOf(user.getSex().ordinal()));
    }
    if (level >= 3) {
      v.put("flags", Integer.valueOf(user.getFlags()));
      v.put("age", Integer.valueOf(user.getAge()));
    }
    if (level >= 4) {
      v.put("locationID", Integer.valueOf(user.getRegionId()));
    }
    if (level >= 5) {
      v.put("mottoOne", user.getLocation());
      v.put("mottoTwo", user.getAbout());
      v.put("chatroomID", Integer.valueOf(user.getMatchId()));
      v.put("chatroomName", user.getNote());
      v.put("orientation", Integer.valueOf(user.getOrientation() != null ? user.getOrientation().ordinal() : 0));

      // At level 5 the pair carries two empty lists, one for user_details and one for
      // user_details_loveat; below level 5 the second element stays null.
      ArrayList detail = new ArrayList(0);
      List[] details = { detail, new ArrayList(0) };
      res.setSecond(details);
    }
    v.put("serverID", Integer.valueOf(serverId));
    v.put("timestamp", Long.valueOf(time));

    // loadLevel keeps the higher of the stored and the new level, so a less detailed reload does
    // not lower it. Example: stored 5 and new 2 give 5.
    if (dbUser != null)
      v.put("loadLevel", Integer.valueOf(Math.max(dbUser.getViewMode(), user.getViewMode())));
    else {
      v.put("loadLevel", Integer.valueOf(level));
    }

    return res;
  }

  public final void insertOrUpdateUser(int serverId, User user, int table)
  {
    try
    {
      User dbUser;
      // -1 means there is no known id, so the stored row is looked up by nickname instead.
      if (user.getUserId() != -1)
        dbUser = getUser(serverId, user.getUserId());
      else {
        dbUser = getUserByName(serverId, user.getNickname());
      }
      Pair pair = buildUserValues(serverId, user, dbUser);
      if (pair.getSecond() != null) {
        List[] details = (List[])pair.getSecond();
        // Both lists are empty when present, so at level 5 this deletes the user's rows in both
        // detail tables and inserts none.
        if (details[0] != null) {
          db.delete("user_details", "serverID=? AND userID=?", new String[] { "" + serverId, "" + user.getUserId() });
          for (Object detail : details[0])
            db.insert("user_details", null, (ContentValues)detail);
        }
        if (details[1] != null) {
          db.delete("user_details_loveat", "serverID=? AND userID=?", new String[] { "" + serverId, "" + user.getUserId() });
          for (Object detail : details[1])
            db.insert("user_details_loveat", null, (ContentValues)detail);
        }
      }
      // No stored row means an insert, including when userId is -1.
      if (dbUser == null) {
        db.insert("users", null, (ContentValues)pair.getFirst());
      } else {
        // A user matched only by name is never updated.
        if (user.getUserId() == -1)
          return;
        try
        {
          // Update errors are ignored here; other errors in this method, including those from the
          // lookups, are logged by the outer catch.
          db.update("users", (ContentValues)pair.getFirst(), "serverID=? AND userID=?", new String[] { "" + serverId, "" + user.getUserId() });
        }
        catch (Exception ignored)
        {
        }
      }
    }
    catch (Exception e)
    {
      AppLog.error("insertOrUpdate", e);
    }
  }

  /**
   * Reads columns by position in the order of queryUser's projection: 0 name through 11
   * orientation via index, then 12 userID, 14 nameAddon and 15 color by fixed number, while 13
   * permission is not read. Changing that projection means changing these indexes too.
   */
  private User readUser(User user, int serverId, Cursor c, boolean loadDetails)
  {
    if (user == null) user = new User();
    int index = 0;
    user.setUserId(c.getInt(12));
    user.setStatus(c.getString(14));
    user.level = c.getInt(15);
    user.setNickname(c.getString(index++));
    user.setProfileImage(c.getInt(index++));
    // Any stored value other than the ordinal of Female or Male becomes Unknown.
    int sexIndex = c.getInt(index++);
    if (sexIndex == User.Sex.Female.ordinal()) {
      user.setSex(User.Sex.Female);
    } else if (sexIndex == User.Sex.Male.ordinal()) {
      user.setSex(User.Sex.Male);
    } else {
      user.setSex(User.Sex.Unknown);
    }
    user.setAge(c.getInt(index++));
    user.setRegionId(c.getInt(index++));
    user.setFlags(c.getInt(index++));
    user.setLocation(c.getString(index++));
    user.setAbout(c.getString(index++));
    // The loadLevel column becomes the view mode, which decides whether the detail queries below
    // run.
    user.setViewMode(c.getInt(index++));
    user.setMatchId(c.getInt(index++));
    user.setNote(c.getString(index++));

    // If no ordinal matches the stored value, the user's orientation is left as it was.
    int orientationIndex = c.getInt(index++);
    User.SexualOrientation[] orientations = User.SexualOrientation.values();
    for (User.SexualOrientation orientation : orientations) {
      if (orientation.ordinal() == orientationIndex) {
        user.setOrientation(orientation);
        break;
      }
    }

    // Runs only for full profiles when loadDetails is set; errors here are not caught and reach
    // the caller of queryUser.
    if ((loadDetails) && (user.getViewMode() >= 5)) {
      Cursor c2 = null;
      try {
        c2 = db.query("user_details", new String[] { "key", "value" }, "serverID=? AND userID=?", new String[] { "" + serverId, "" + user.getUserId() }, null, null, "orderNr");

        while (c2.moveToNext()) {
          // rows are walked through but their values are not kept
        }
      }
      finally {
        if (c2 != null) try { c2.close(); } catch (Exception ignored) {  }
      }
    }
    if ((loadDetails) && (user.getViewMode() >= 5)) {
      Cursor c2 = null;
      try {
        c2 = db.query("user_details_loveat", new String[] { "key", "value" }, "serverID=? AND userID=?", new String[] { "" + serverId, "" + user.getUserId() }, null, null, "orderNr");

        while (c2.moveToNext()) {
          // rows are walked through but their values are not kept
        }
      }
      finally {
        if (c2 != null) try { c2.close(); } catch (Exception ignored) {  }
      }
    }
    return user;
  }

  /**
   * Reads only the first matching row and returns null when none matches. Exceptions are not
   * caught here and pass to the caller.
   */
  private User queryUser(int serverId, String sql, String[] params) {
    Cursor c = null;

    User user = null;
    try {
      c = db.query("users", new String[] { "name", "imgID", "sex", "age", "locationID", "flags", "mottoOne", "mottoTwo", "loadLevel", "chatroomID", "chatroomName", "orientation", "userID", "permission", "nameAddon", "color" }, sql, params, null, null, null);

      if (c.moveToNext())
        user = readUser(null, serverId, c, true);
    }
    finally {
      if (c != null) try {
          c.close();
        }
        catch (Exception ignored)
        {
        }
    }
    return user;
  }

  public final User getUserByName(int serverId, String nickname)
  {
    // A null or empty nickname returns null without running a query.
    return (nickname != null) && (nickname.length() > 0) ? queryUser(serverId, "serverID=? AND name=?", new String[] { "" + serverId, nickname }) : null;
  }

  public final User getUser(int serverId, int userId)
  {
    return queryUser(serverId, "serverID=? AND userID=?", new String[] { "" + serverId, "" + userId });
  }

  public final void replaceLocations(int serverId, Collection<OptionItem> locations)
  {
    // The delete runs before the transaction begins, so it stays in effect even if every insert
    // fails.
    db.delete("locations", "serverID=?", new String[] { "" + serverId });
    SQLiteStatement insertStmt = null;
    try {
      db.beginTransaction();

      for (OptionItem n : locations) {
        try {
          insertStmt = db.compileStatement("INSERT INTO locations (serverID,locationId,name,shortName) VALUES (?,?,?,?)");
          insertStmt.bindLong(1, n.index);
          insertStmt.bindLong(2, n.locationId);
          insertStmt.bindString(3, n.name);
          insertStmt.bindString(4, n.shortName);
          insertStmt.execute();
        }
        catch (Exception e)
        {
          AppLog.error("", e);
        } finally {
          if (insertStmt != null)
            insertStmt.close();
        }
      }

      db.setTransactionSuccessful();
    }
    catch (Exception e)
    {
      AppLog.error("", e);
    } finally {
      db.endTransaction();
      if (insertStmt != null)
        insertStmt.close();
    }
  }

  public final List<OptionItem> getLocations(int serverId)
  {
    Cursor c = null;
    ArrayList<OptionItem> locations = new ArrayList<OptionItem>();
    try {
      // The three column names are given as one string, which SQLite receives as the column list;
      // results are read by position 0 to 2.
      c = db.query("locations", new String[] { "locationId, name, shortName" }, "serverID=?", new String[] { "" + serverId }, null, null, null);

      while (c.moveToNext())
        locations.add(new OptionItem(serverId, c.getInt(0), c.getString(1), c.getString(2)));
    }
    catch (Exception e)
    {
      AppLog.error("getAllLocations", e);
      // A missing table triggers reset(), and this call still returns the list as built so far.
      if ((e.getMessage() != null) && (e.getMessage().contains("no such table"))) {
        reset();
      }
    }
    finally {
      if (c != null) try { c.close(); } catch (Exception ignored) {
        }
    }
    return locations;
  }

  public final void replaceLanguages(int serverId, Collection<LabelEntry> languages)
  {
    // Follows the same replace pattern as replaceLocations: delete this server's rows, then run
    // per-row inserts in one transaction, where a failing row is logged and skipped.
    db.delete("languages", "serverID=?", new String[] { "" + serverId });
    SQLiteStatement insertStmt = null;
    try {
      db.beginTransaction();

      for (LabelEntry n : languages) {
        try {
          insertStmt = db.compileStatement("INSERT INTO languages (serverID,ind,name,abbreviation) VALUES (?,?,?,?)");
          insertStmt.bindLong(1, n.serverId);
          insertStmt.bindLong(2, n.index);
          insertStmt.bindString(3, n.name);
          insertStmt.bindString(4, n.abbreviation);
          insertStmt.execute();
        }
        catch (Exception e)
        {
          AppLog.error("", e);
        } finally {
          if (insertStmt != null)
            insertStmt.close();
        }
      }

      db.setTransactionSuccessful();
    }
    catch (Exception e)
    {
      AppLog.error("", e);
    } finally {
      db.endTransaction();
      if (insertStmt != null)
        insertStmt.close();
    }
  }

  public final ArrayList<MediaItem> getLiveCategories(int serverId)
  {
    Cursor c = null;
    ArrayList<MediaItem> categories = new ArrayList<MediaItem>();
    try {
      c = db.query("qzcategories", new String[] { "categoryId, name, notify" }, "serverID=?", new String[] { "" + serverId }, null, null, null);

      // notify is stored as 1 or 0, and only 1 reads back as true.
      while (c.moveToNext())
        categories.add(new MediaItem(serverId, c.getInt(0), c.getString(1), c.getInt(2) == 1));
    }
    catch (Exception e)
    {
      AppLog.error("getAllLiveCategories", e);
    }
    finally {
      if (c != null) try { c.close(); } catch (Exception ignored) {
        }
    }
    return categories;
  }

  public final void replaceLiveCategories(int serverId, List<MediaItem> categories)
  {
    // The old categories of this server are deleted before the transaction begins, then each item
    // is inserted with its own serverId and its notify flag as 1 or 0.
    db.delete("qzcategories", "serverID=?", new String[] { "" + serverId });
    SQLiteStatement insertStmt = null;
    try {
      db.beginTransaction();

      for (MediaItem n : categories) {
        try {
          insertStmt = db.compileStatement("INSERT INTO qzcategories (serverID,categoryId,name,notify) VALUES (?,?,?,?)");
          insertStmt.bindLong(1, n.serverId);
          insertStmt.bindLong(2, n.categoryId);
          insertStmt.bindString(3, n.name);
          insertStmt.bindLong(4, n.notify ? 1L : 0L);
          insertStmt.execute();
        }
        catch (Exception e)
        {
          AppLog.error("", e);
        } finally {
          if (insertStmt != null)
            insertStmt.close();
        }
      }

      db.setTransactionSuccessful();
    }
    catch (Exception e)
    {
      AppLog.error("", e);
    } finally {
      db.endTransaction();
      if (insertStmt != null)
        insertStmt.close();
    }
  }

  public final ArrayList<UserAttributeOption> getActivityEventCategories(int serverId)
  {
    ArrayList<UserAttributeOption> categories = new ArrayList<UserAttributeOption>();
    Cursor cursor = null;
    try {
      cursor = db.query("aecategories", null, "serverID=?", new String[] { "" + serverId }, null, null, null);

      // Columns are looked up by name; a missing column throws, which is logged, and the list
      // collected so far is returned.
      while (cursor.moveToNext())
        categories.add(new UserAttributeOption(cursor.getInt(cursor.getColumnIndexOrThrow("catid")), cursor.getString(cursor.getColumnIndexOrThrow("title")), cursor.getString(cursor.getColumnIndexOrThrow("text")), cursor.getInt(cursor.getColumnIndexOrThrow("flag")), serverId));
    }
    catch (Exception e)
    {
      AppLog.error("getAllActivityEventCategories", e);
    }
    finally {
      if (cursor != null) try { cursor.close(); } catch (Exception ignored) {
        }
    }
    return categories;
  }

  public final void replaceActivityEventCategories(int serverId, List<UserAttributeOption> categories)
  {
    // aecategories is not emptied by clear(), so its rows are replaced per server only here; each
    // item's sortOrder is written to the flag column.
    db.delete("aecategories", "serverID=?", new String[] { "" + serverId });
    SQLiteStatement insertStmt = null;
    try {
      db.beginTransaction();

      for (UserAttributeOption n : categories) {
        try {
          insertStmt = db.compileStatement("INSERT INTO aecategories (catid,serverid,title,text,flag) VALUES (?,?,?,?,?)");
          insertStmt.bindLong(1, n.optionId);
          insertStmt.bindLong(2, serverId);
          insertStmt.bindString(3, n.label);
          insertStmt.bindString(4, n.text);
          insertStmt.bindLong(5, n.sortOrder);
          insertStmt.execute();
        }
        catch (Exception e)
        {
          AppLog.error("", e);
        } finally {
          if (insertStmt != null)
            insertStmt.close();
        }
      }

      db.setTransactionSuccessful();
    }
    catch (Exception e)
    {
      AppLog.error("", e);
    } finally {
      db.endTransaction();
      if (insertStmt != null)
        insertStmt.close();
    }
  }

  /**
   * Upsert keyed by server, session user, idOne (t) and idTwo (id): an existing row found through
   * getLongValue is updated, otherwise a new row is inserted. The public methods always pass
   * sessionUserId 0.
   */
  private void saveLongValue(int serverId, int sessionUserId, int t, long id, long value)
  {
    ContentValues cv = new ContentValues(4);
    cv.put("serverID", Integer.valueOf(serverId));
    cv.put("sessionUserId", Integer.valueOf(sessionUserId));
    cv.put("idOne", Integer.valueOf(t));
    cv.put("idTwo", Long.valueOf(id));
    cv.put("value", Long.valueOf(value));

    // Any stored number counts as present; only a missing row or a read error gives null, and a
    // read error therefore leads to an insert.
    if (getLongValue(serverId, sessionUserId, t, id) == null) {
      db.insert("longvalues", null, cv);
    } else
      try
      {
        db.update("longvalues", cv, "serverID=? AND sessionUserId=? AND idOne=? AND idTwo=?", new String[] { "" + serverId, "" + sessionUserId, "" + t, "" + id });
      }
      catch (SQLiteConstraintException e)
      {
        AppLog.error("insert Long value ex", e);
      }
  }

  public final void setLongValue(int serverId, int t, long id, long value)
  {
    saveLongValue(serverId, 0, t, id, value);
  }

  /**
   * Returns null when no row matches or on error, and a missing table additionally triggers
   * reset().
   */
  private Long getLongValue(int serverId, int sessionUserId, int t, long id)
  {
    Cursor cursor = null;
    try {
      cursor = db.query("longvalues", new String[] { "value" }, "serverID=? AND sessionUserId=? AND idOne=? AND idTwo=?", new String[] { "" + serverId, "" + sessionUserId, "" + t, "" + id }, null, null, null);

      if (cursor.moveToNext())
        return Long.valueOf(cursor.getLong(0));
    }
    catch (Exception e) {
      AppLog.error("getLongValue", e);
      if ((e.getMessage() != null) && (e.getMessage().contains("no such table"))) {
        reset();
      }
    }
    finally {
      if (cursor != null) try { cursor.close(); } catch (Exception ignored) {  }
    }
    return null;
  }

  public final Long getLongValue(int serverId, int t, long id)
  {
    return getLongValue(serverId, 0, t, id);
  }

  public final void saveServerUsers(ArrayList<ServerUser> serverUsers)
  {
    for (ServerUser sUser : serverUsers) {
      // Rows are keyed by applicationid plus nickname; a match is updated with all values from
      // toContentValues, otherwise a new row is added.
      if (getServerUser(sUser.applicationId, sUser.getNickname()) == null) {
        db.insert("serveruser", null, sUser.toContentValues());
      } else {
        db.update("serveruser", sUser.toContentValues(), "applicationid = ? AND nickname = ?", new String[] { "" + sUser.applicationId, sUser.getNickname() });
      }
    }
  }

  public final void deleteServerUser(ServerUser serverUser)
  {
    db.delete("serveruser", "applicationid = ? AND nickname = ?", new String[] { "" + serverUser.applicationId, serverUser.getNickname() });
  }

  public final ServerUser getServerUser(int applicationId, String nickname)
  {
    Cursor cursor = null;
    ServerUser serverUser = null;
    try {
      cursor = db.query("serveruser", null, "applicationid = ? AND nickname = ?", new String[] { "" + applicationId, nickname }, null, null, null);

      // If several rows match, the last one read is returned; null when none match or on error.
      while (cursor.moveToNext())
        serverUser = new ServerUser(cursor);
    }
    catch (Exception e) {
      AppLog.error("getServerUser", e);
    }
    finally {
      if (cursor != null) try { cursor.close(); } catch (Exception ignored) {
        }
    }
    return serverUser;
  }

  public final ArrayList<ServerUser> getServerUsers(int applicationId)
  {
    Cursor cursor = null;
    ArrayList<ServerUser> serverUsers = new ArrayList<ServerUser>();
    try {
      // 0 returns every row; any other id returns its own rows plus those stored with
      // applicationid 0, both ordered by pos.
      if (applicationId == 0) {
        cursor = db.query("serveruser", null, null, null, null, null, "pos ASC");
      }
      else
        cursor = db.query("serveruser", null, "applicationid = ? OR applicationid = ?", new String[] { "" + applicationId, "0" }, null, null, "pos ASC");

      while (cursor.moveToNext())
        serverUsers.add(new ServerUser(cursor));
    }
    catch (Exception e) {
      AppLog.error("getServerUser", e);
    }
    finally {
      if (cursor != null) try { cursor.close(); } catch (Exception ignored) {
        }
    }
    return serverUsers;
  }

  public final ArrayList<Conversation> getPmNotifications(int serverAppId)
  {
    Cursor cursor = null;
    ArrayList<Conversation> conversations = new ArrayList<Conversation>();
    try {
      cursor = db.query("notification_pm", null, "serverappid = ? ", new String[] { "" + serverAppId }, null, null, null);

      while (cursor.moveToNext())
        conversations.add(new Conversation(cursor));
    }
    catch (Exception e) {
      AppLog.error("getNotifdataMsgs", e);
    }
    finally {
      if (cursor != null) try { cursor.close(); } catch (Exception ignored) {
        }
    }
    return conversations;
  }

  public final void saveNotification(Conversation conversation)
  {
    // Group conversations are matched by groupId, others by senderId. When a row exists, its
    // stored newMsgCount is added to the incoming count before the update, and the passed object
    // keeps the sum. Example: stored 3 and incoming 2 store 5.
    if ((conversation.isGroup) && (getGroupNotification(conversation.serverAppId, conversation.groupId) != null)) {
      AppLog.info("update group Notifdata_Msgs ");
      // The lookup runs a second time here to read the stored count.
      conversation.newMsgCount += getGroupNotification(conversation.serverAppId, conversation.groupId).newMsgCount;
      db.update("notification_pm", conversation.toContentValues(), "serverappid = ? AND groupid = ?", new String[] { "" + conversation.serverAppId, "" + conversation.groupId });
    }
    else if ((!conversation.isGroup) && (getPmNotification(conversation.serverAppId, conversation.senderId) != null)) {
      AppLog.info("update pm Notifdata_Msgs ");
      conversation.newMsgCount += getPmNotification(conversation.serverAppId, conversation.senderId).newMsgCount;
      db.update("notification_pm", conversation.toContentValues(), "serverappid = ? AND senderid = ?", new String[] { "" + conversation.serverAppId, "" + conversation.senderId });
    }
    else
    {
      AppLog.info("insert Notifdata_Msgs ");
      db.insert("notification_pm", null, conversation.toContentValues());
    }
  }

  public final Conversation getGroupNotification(int serverAppId, int groupId)
  {
    Cursor cursor = null;
    Conversation conversation = null;
    try {
      cursor = db.query("notification_pm", null, "serverappid = ? AND groupid = ?", new String[] { "" + serverAppId, "" + groupId }, null, null, null);

      // The last matching row wins; null when none match or on error.
      while (cursor.moveToNext())
        conversation = new Conversation(cursor);
    }
    catch (Exception e) {
      AppLog.error("getGroupNotifdata", e);
    }
    finally {
      if (cursor != null) try { cursor.close(); } catch (Exception ignored) {
        }
    }
    return conversation;
  }

  public final Conversation getPmNotification(int serverAppId, int senderId)
  {
    Cursor cursor = null;
    Conversation conversation = null;
    try {
      cursor = db.query("notification_pm", null, "serverappid = ? AND senderid = ?", new String[] { "" + serverAppId, "" + senderId }, null, null, null);

      while (cursor.moveToNext())
        conversation = new Conversation(cursor);
    }
    catch (Exception e) {
      AppLog.error("getPMNotifdata", e);
    }
    finally {
      if (cursor != null) try { cursor.close(); } catch (Exception ignored) {
        }
    }
    return conversation;
  }

  public final void deleteNotifications(int serverAppId)
  {
    // Removes every notification row of this application id, group and direct conversations alike.
    db.delete("notification_pm", "serverappid = ? ", new String[] { "" + serverAppId });
  }
}
