/*
 * Runs reads and writes on the message table through the app's ContentResolver on RxJava 1
 * background threads, and hands each result to a caller-supplied Subscriber on the Android main
 * thread. A single shared instance is created lazily by getInstance. It keeps the resolver from
 * the first Context it is given, plus a CompositeSubscription that collects the Subscription from
 * every call. Lookups by id bind values as selection arguments on the message URI. Paging and
 * counting build whole SQL strings, quote user values with escapeSql and send them through the
 * spec URI. releaseResource cancels whatever is still pending.
 */
package com.dranerio.account.control;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;

import com.dranerio.account.db.Constance;
import com.dranerio.account.model.ZkLocalMessage;
import com.dranerio.account.util.TransformHelper;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * Every public method except getInstance and releaseResource returns void, so results arrive only
 * through the Subscriber argument.
 */
public class MessageManager {

    private Context mContext;
    /**
     * Obtained once in init and used by every query, insert, update and delete below.
     */
    private ContentResolver mResolver;

    /**
     * Collects each Subscription the public methods create so that releaseResource can cancel them
     * together. It is set in init, so it is present once construction finishes.
     */
    private CompositeSubscription compositeSubscription;

    /**
     * volatile so that the unlocked check in getInstance never sees a partly built instance
     * published by another thread.
     */
    private static volatile MessageManager instance = null;

    private static final UriMatcher uriMatcher;

    static {
        // Maps the table path to code 1, a numeric row path such as tb_message/5 to code 2, and
        // tb_message/spec to code 3. The # wildcard matches only digits, so spec does not collide
        // with the id pattern.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(Constance.AUTHORITY, "tb_message", 1);
        uriMatcher.addURI(Constance.AUTHORITY, "tb_message/#", 2);
        uriMatcher.addURI(Constance.AUTHORITY, "tb_message/spec", 3);
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private MessageManager(Context context) {
        init(context);
    }

    private void init(Context context) {
        this.mContext = context;
        this.mResolver = mContext.getContentResolver();

        compositeSubscription = new CompositeSubscription();
    }

    /**
     * Uses double-checked locking. The outer test skips the lock once the instance exists, and the
     * inner test stops two threads that both saw null from each building one. The Context from the
     * first call is kept, and later arguments are ignored.
     */
    public static MessageManager getInstance(Context context) {
        if (instance == null) {
            synchronized (MessageManager.class) {
                if (instance == null) {
                    instance = new MessageManager(context);
                }
            }
        }
        return instance;
    }

    // Doubles single quotes so a value can sit inside a quoted SQL literal
    private static String escapeSql(String value) {
        // Example: O'Neil becomes O''Neil, which SQLite reads back as O'Neil inside '...'. A null
        // value passes through, and String.format then writes the text null into the statement.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Converts the message to ContentValues and inserts it. A null message emits false without
     * touching the database. Otherwise true is emitted once insert returns, whatever Uri it gives
     * back.
     */
    public void insertMessage(final ZkLocalMessage message, final Subscriber<Boolean> subscriber) {
        // The inner subscriber parameter shadows the caller's, so emissions here go to the Rx
        // wrapper, which moves them to the main thread before the caller's Subscriber sees them.
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                if (message == null) {
                    subscriber.onNext(false);
                    subscriber.onCompleted();
                    return;
                }

                ContentValues contentValues = TransformHelper.getZkLocalMessageContentValues(message);

                mResolver.insert(Constance.MESSAGE_URI, contentValues);

                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        // Kept so that releaseResource can cancel it. Finished subscriptions stay in the set until
        // it is cleared.
        compositeSubscription.add(subscription);
    }

    /**
     * Deletes every row whose msgId equals the argument. The id is bound as a selection argument,
     * so it needs no quoting. true is emitted regardless of how many rows were removed.
     */
    public void deleteMessage(final String msgId, final Subscriber<Boolean> subscriber) {

        Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {

                // An empty id emits false and skips the delete.
                if (msgId.isEmpty()) {
                    subscriber.onNext(false);
                    subscriber.onCompleted();
                    return;
                }

                mResolver.delete(Constance.MESSAGE_URI, "msgId =? ",
                        new String[]{msgId});

                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Reads the current row for msgId, overwrites its retCode, and writes the whole value set back
     * under the same selection. It emits false when no values could be built from the cursor, and
     * otherwise true after the update call, whatever its row count.
     */
    public void updateMessageState(final String msgId, final int retCode, final Subscriber<Boolean> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                if (msgId.isEmpty()) {
                    subscriber.onNext(false);
                    subscriber.onCompleted();
                    return;
                }

                Cursor cursor = mResolver.query(Constance.MESSAGE_URI, null, "msgId =? ",
                        new String[]{msgId}, null);

                // The cursor is passed exactly as query returned it, with no move. The helper
                // decides which row it reads.
                ContentValues values = TransformHelper.getContentValuesByCursor(cursor);
                if (values != null) {
                    values.put("retCode", retCode);
                    mResolver.update(Constance.MESSAGE_URI, values, "msgId =? ",
                            new String[]{msgId});

                    subscriber.onNext(true);
                } else {
                    subscriber.onNext(false);
                }
                // Closed only after the values have been copied out, because ContentValues holds
                // its own copies rather than cursor references.
                if (cursor != null) {
                    cursor.close();
                }

                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Writes every column produced from the message onto the rows with the same msgId. A null
     * message emits false.
     */
    public void updateMessageState(final ZkLocalMessage message, final Subscriber<Boolean> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Boolean>() {
            @Override
            public void call(Subscriber<? super Boolean> subscriber) {
                if (message == null) {
                    subscriber.onNext(false);
                    subscriber.onCompleted();
                    return;
                }
                // Unlike the retCode overload, this one skips the read and builds the full value
                // set straight from the message object.
                ContentValues values = TransformHelper.getZkLocalMessageContentValues(message);
                mResolver.update(Constance.MESSAGE_URI, values, "msgId =? ",
                        new String[]{message.getMsgId()});

                subscriber.onNext(true);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Emits the message converted from the rows matching msgId, or null for an empty id without
     * querying.
     */
    public void queryMessageById(final String msgId, final Subscriber<ZkLocalMessage> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<ZkLocalMessage>() {
            @Override
            public void call(Subscriber<? super ZkLocalMessage> subscriber) {
                if (msgId.isEmpty()) {
                    subscriber.onNext(null);
                    subscriber.onCompleted();
                    return;
                }

                Cursor cursor = mResolver.query(Constance.MESSAGE_URI, null, "msgId =? ",
                        new String[]{msgId}, null);
                if (cursor != null) {
                    // Places the cursor on the first matching row before conversion. This method
                    // moves to that row only, even when several rows share an id.
                    cursor.moveToFirst();
                }

                ZkLocalMessage message = TransformHelper.getZkLocalMessage(cursor);

                if (cursor != null) {
                    cursor.close();
                }

                subscriber.onNext(message);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Pages the conversation between two users in both directions, newest first by time. It leaves
     * out rows with messageType 12 and rows whose groupId is not the empty string; a NULL groupId
     * also fails the test, because NULL='' is not true in SQL.
     */
    public void queryMessageList(final String sendUserId, final String receiveUserId, final int pageIndex, final int pageSize, final Subscriber<List<ZkLocalMessage>> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<List<ZkLocalMessage>>() {
            @Override
            public void call(Subscriber<? super List<ZkLocalMessage>> subscriber) {
                List<ZkLocalMessage> list = new ArrayList<>();

                // Pages are 1-based. A pageIndex below 1 or a pageSize of 0 or less emits an empty
                // list without querying.
                if (pageIndex < 1 || pageSize <= 0) {
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                    return;
                }

                StringBuilder stringBuilder = new StringBuilder();

                // Matches both directions, A to B or B to A. Values are quoted after escapeSql
                // because the whole statement travels as text with no selection arguments.
                String where = String.format(" ((sendUserId='%s' and toUserList='%s' ) or (sendUserId='%s' and toUserList='%s' )) and groupId=''",
                        escapeSql(sendUserId), escapeSql(receiveUserId), escapeSql(receiveUserId), escapeSql(sendUserId));

                // Example with pageIndex 3 and pageSize 20: the statement ends ORDER BY time DESC
                // limit 20 offset 40, which selects rows 41 to 60 of the ordered result.
                stringBuilder.append("select * from ")
                        .append("tb_message")
                        .append(" where")
                        .append(where)
                        .append(" and ")
                        .append("messageType")
                        .append(" != ")
                        .append(12)
                        .append(" ORDER BY ")
                        .append("time")
                        .append(" DESC")
                        .append(String.format(" limit %d offset %d", pageSize, (pageIndex - 1) * pageSize));

                // The spec URI receives the full statement as its selection. Projection, arguments
                // and sort order are null because they are already written into the text.
                Cursor cursor = mResolver.query(Constance.MESSAGE_URI_SPEC, null, stringBuilder.toString(), null, null);
                // A null cursor is treated as no rows, so the empty list is emitted rather than an
                // error.
                if (cursor == null) {
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                    return;
                }

                // Starting from the initial before-first position, moveToNext visits each row
                // once. An empty result leaves the list empty.
                while (cursor.moveToNext()) {
                    ZkLocalMessage message = TransformHelper.getZkLocalMessage(cursor);
                    list.add(message);
                }
                cursor.close();

                subscriber.onNext(list);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);

    }

    /**
     * Uses the same paging and messageType filter as the two-user version, but selects on groupId,
     * which is written into the SQL as a bare number.
     */
    public void queryMessageList(final int groupId, final int pageIndex, final int pageSize, final Subscriber<List<ZkLocalMessage>> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<List<ZkLocalMessage>>() {
            @Override
            public void call(Subscriber<? super List<ZkLocalMessage>> subscriber) {
                List<ZkLocalMessage> list = new ArrayList<>();

                if (pageIndex < 1 || pageSize <= 0) {
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                    return;
                }

                StringBuilder stringBuilder = new StringBuilder();

                stringBuilder.append("select * from ")
                        .append("tb_message")
                        .append(" where ")
                        .append("groupId")
                        .append(" = ")
                        .append(groupId)
                        .append(" and ")
                        .append("messageType")
                        .append(" != ")
                        .append(12)
                        .append(" ORDER BY ")
                        .append("time")
                        .append(" DESC")
                        .append(String.format(" limit %d offset %d", pageSize, (pageIndex - 1) * pageSize));

                Cursor cursor = mResolver.query(Constance.MESSAGE_URI_SPEC, null, stringBuilder.toString(), null, null);
                if (cursor == null) {
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                    return;
                }

                while (cursor.moveToNext()) {
                    ZkLocalMessage message = TransformHelper.getZkLocalMessage(cursor);
                    list.add(message);
                }
                cursor.close();

                subscriber.onNext(list);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);

    }

    /**
     * Compares chatContent with SQL LIKE against content as given. Only single quotes are escaped,
     * so any % or _ the caller includes acts as a wildcard. For example, content hi% finds
     * messages whose text starts with hi.
     */
    public void queryMessageList(final String content, final int pageIndex, final int pageSize, final Subscriber<List<ZkLocalMessage>> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<List<ZkLocalMessage>>() {
            @Override
            public void call(Subscriber<? super List<ZkLocalMessage>> subscriber) {
                List<ZkLocalMessage> list = new ArrayList<>();

                if (pageIndex < 1 || pageSize <= 0) {
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                    return;
                }

                StringBuilder stringBuilder = new StringBuilder();

                stringBuilder.append("select * from ")
                        .append("tb_message")
                        .append(" where ")
                        .append("chatContent")
                        .append(" like '")
                        .append(escapeSql(content))
                        .append("' and ")
                        .append("messageType")
                        .append(" != ")
                        .append(12)
                        .append(" ORDER BY ")
                        .append("time")
                        .append(" DESC")
                        .append(String.format(" limit %d offset %d", pageSize, (pageIndex - 1) * pageSize));

                Cursor cursor = mResolver.query(Constance.MESSAGE_URI_SPEC, null, stringBuilder.toString(), null, null);
                if (cursor == null) {
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                    return;
                }

                while (cursor.moveToNext()) {
                    ZkLocalMessage message = TransformHelper.getZkLocalMessage(cursor);
                    list.add(message);
                }
                cursor.close();

                subscriber.onNext(list);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);

    }

    /**
     * Uses the same two-way user filter as queryMessageList, with two differences. toUserList must
     * equal the other id followed by a comma (user 7 matches 7,), and only rows with retCode 3 are
     * kept. messageType is not filtered here.
     */
    public void queryUnReadMessageList(final String sendUserId, final String receiveUserId, final int pageIndex, final int pageSize, final Subscriber<List<ZkLocalMessage>> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<List<ZkLocalMessage>>() {
            @Override
            public void call(Subscriber<? super List<ZkLocalMessage>> subscriber) {
                List<ZkLocalMessage> list = new ArrayList<>();

                if (pageIndex < 1 || pageSize <= 0) {
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                    return;
                }

                StringBuilder stringBuilder = new StringBuilder();

                String where = String.format(" ((sendUserId='%s' and toUserList='%s,' ) or (sendUserId='%s' and toUserList='%s,' )) and groupId='' and retCode=%d",
                        escapeSql(sendUserId), escapeSql(receiveUserId), escapeSql(receiveUserId), escapeSql(sendUserId), 3);

                stringBuilder.append("select * from ")
                        .append("tb_message")
                        .append(" where")
                        .append(where)
                        .append(" ORDER BY ")
                        .append("time")
                        .append(" DESC")
                        .append(String.format(" limit %d offset %d", pageSize, (pageIndex - 1) * pageSize));

                Cursor cursor = mResolver.query(Constance.MESSAGE_URI_SPEC, null, stringBuilder.toString(), null, null);
                if (cursor == null) {
                    subscriber.onNext(list);
                    subscriber.onCompleted();
                    return;
                }

                while (cursor.moveToNext()) {
                    ZkLocalMessage message = TransformHelper.getZkLocalMessage(cursor);
                    list.add(message);
                }
                cursor.close();

                subscriber.onNext(list);
                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Counts rows with retCode 3 in the two-user conversation, using the same comma-suffixed
     * toUserList match and empty-groupId test as queryUnReadMessageList.
     */
    public void getUnReadMessageCount(final String sendUserId, final String receiveUserId, final Subscriber<Integer> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {

                String sql = String.format("select count(*) from tb_message where retCode=%d and " +
                                "((sendUserId='%s' and toUserList='%s,') or (sendUserId='%s' and toUserList='%s,' )) and groupId=''",
                         3, escapeSql(sendUserId), escapeSql(receiveUserId), escapeSql(receiveUserId), escapeSql(sendUserId));

                // A null cursor reports a count of 0.
                Cursor cursor = mResolver.query(Constance.MESSAGE_URI_SPEC, null, sql, null, null);
                if (cursor == null) {
                    subscriber.onNext(0);
                    subscriber.onCompleted();
                    return;
                }
                // count(*) without GROUP BY yields exactly one row. If moveToFirst still fails,
                // completion is sent with no value before it.
                if(cursor.moveToFirst()) {
                    subscriber.onNext(cursor.getInt(0));
                }
                cursor.close();

                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Counts retCode 3 rows for one group. Here groupId is compared as a quoted string, whereas
     * the group page query writes an int.
     */
    public void getUnReadMessageCount(final String groupId, final Subscriber<Integer> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {

                String sql = String.format("select count(*) from tb_message where retCode=%d and groupId='%s'",
                        3, escapeSql(groupId));

                Cursor cursor = mResolver.query(Constance.MESSAGE_URI_SPEC, null, sql, null, null);
                if (cursor == null) {
                    subscriber.onNext(0);
                    subscriber.onCompleted();
                    return;
                }
                if(cursor.moveToFirst()) {
                    subscriber.onNext(cursor.getInt(0));
                }
                cursor.close();

                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    /**
     * Counts retCode 3 rows across the whole table, regardless of user or group.
     */
    public void getUnReadMessageCount(final Subscriber<Integer> subscriber) {
        Subscription subscription = Observable.create(new Observable.OnSubscribe<Integer>() {
            @Override
            public void call(Subscriber<? super Integer> subscriber) {

                String sql = String.format("select count(*) from tb_message where retCode=%d",
                        3);

                Cursor cursor = mResolver.query(Constance.MESSAGE_URI_SPEC, null, sql, null, null);
                if (cursor == null) {
                    subscriber.onNext(0);
                    subscriber.onCompleted();
                    return;
                }
                if(cursor.moveToFirst()) {
                    subscriber.onNext(cursor.getInt(0));
                }
                cursor.close();

                subscriber.onCompleted();
            }
        }).subscribeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(subscriber);

        compositeSubscription.add(subscription);
    }

    public void releaseResource() {
        if (compositeSubscription == null) {
            return;
        }

        // clear unsubscribes every collected Subscription, which cancels pending work and
        // main-thread delivery. Unlike unsubscribe, it leaves the set open, so later calls can
        // still add to it.
        compositeSubscription.clear();
    }

}
