/*
 * Robolectric tests that run the client and the managers against StubContentProvider, registered
 * under the real authority, so every resolver call reaches a fresh in-memory database. call and
 * await make each asynchronous operation blocking by polling a Result while pumping the main
 * looper. Listener callbacks are recorded as strings in events, so tests can compare their order.
 * setUp initializes the shared client singleton and adds the listener, and tearDown calls unInit
 * so receivers and listeners do not carry into the next test.
 */
package com.dranerio.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.dranerio.account.control.AccountManager;
import com.dranerio.account.control.AccountStateManager;
import com.dranerio.account.control.MessageManager;
import com.dranerio.account.db.Constance;
import com.dranerio.account.model.AccountInfo;
import com.dranerio.account.model.ZkLocalMessage;
import com.dranerio.account.notify.IntentBuilder;
import com.dranerio.account.notify.ResponseMessageReceiver;
import com.dranerio.account.subscriber.BaseSubscriber;
import com.dranerio.account.util.TransformHelper;
import com.dranerio.stubs.StubContentProvider;
import com.dranerio.stubs.StubMessageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AccountManagerClientTest {
    private Application context;
    private AccountManagerClient client;
    private MessageManager messageManager;
    /**
     * Synchronized because listener callbacks append to it while waitFor conditions read it, and
     * the two may run on different threads.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Each callback records its kind plus the fields the tests check, such as "account u1 Ann", so
     * a whole sequence compares in one assertEquals.
     */
    private final ClientListener listener = new ClientListener() {
        public void chatMessageResponse(ZkLocalMessage message) {
            events.add("chat " + message.getMsgId() + " " + message.getChatContent());
        }

        public void extraMessageResponse(ZkLocalMessage message) {
            events.add("extra " + message.getMsgId() + " " + message.getChatContent());
        }

        public void accountChange(AccountInfo info) {
            events.add("account " + info.getUserId() + " " + info.getUserName());
        }

        public void accountDelete() {
            events.add("delete");
        }

        public void netChangeResult(boolean isOnline) {
            events.add("net " + isOnline);
        }
    };

    /**
     * Receives one result. done is volatile and written after data or error, so once waitFor sees
     * it true, those fields are visible too.
     */
    private static class Result<T> implements ResultListener<T> {
        volatile boolean done;
        T data;
        Exception error;

        public void result(T data) {
            this.data = data;
            done = true;
        }

        public void error(Exception e) {
            error = e;
            done = true;
        }
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs before each test, so each test gets a new provider instance whose onCreate builds
        // empty tables.
        Robolectric.setupContentProvider(StubContentProvider.class, Constance.AUTHORITY);
        client = AccountManagerClient.getInstance();
        client.init(context);
        client.addSubscriberListener(listener);
        messageManager = MessageManager.getInstance(context);
    }

    @After
    public void tearDown() {
        client.unInit();
    }

    /**
     * Polls up to 500 times at 10 ms, about five seconds. Each round idles the main looper,
     * because in Robolectric posted tasks run only then, including results that observeOn sends to
     * the main thread. It never fails on its own; callers assert afterwards.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One last idle delivers anything posted after the condition turned true or the time ran
        // out.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static <T> Result<T> call(Consumer<ResultListener<T>> operation) throws InterruptedException {
        final Result<T> result = new Result<>();
        operation.accept(result);
        waitFor(() -> result.done);
        // Fails here when the five seconds ran out with no result or error.
        assertTrue("no result", result.done);
        return result;
    }

    /**
     * Returns data only, which is null after an error; tests that expect an error use call and
     * read its error field.
     */
    private static <T> T await(Consumer<ResultListener<T>> operation) throws InterruptedException {
        return call(operation).data;
    }

    /**
     * A null toUser gives a null list, which is stored as an empty toUserList.
     */
    private static ZkLocalMessage message(String sendUserId, String toUser, String groupId, int type, long time, String content) {
        ZkLocalMessage message = new ZkLocalMessage();
        message.setSendUserId(sendUserId);
        message.setToUserList(toUser == null ? null : Collections.singletonList(toUser));
        message.setGroupId(groupId);
        message.setMessageType(type);
        message.setTime(time);
        message.setChatContent(content);
        return message;
    }

    private ZkLocalMessage store(ZkLocalMessage message) throws InterruptedException {
        // Inserts through MessageManager and asserts success; the same object is returned so its
        // generated msgId can be queried.
        assertTrue(await(l -> messageManager.insertMessage(message, new BaseSubscriber<>(l))));
        return message;
    }

    private ZkLocalMessage query(String msgId) throws InterruptedException {
        return await(l -> client.queryMessage(msgId, l));
    }

    private List<String> ids(List<ZkLocalMessage> messages) {
        return messages.stream().map(ZkLocalMessage::getMsgId).collect(Collectors.toList());
    }

    private void online(boolean isOnline) {
        // Only isOnline is set, so ResponseMessageReceiver takes the netChange branch; the idle
        // delivers the broadcast.
        context.sendBroadcast(new Intent(ResponseMessageReceiver.ACTION).putExtra(ResponseMessageReceiver.EXTRA_ONLINE, isOnline));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Robolectric records every broadcast the application sent. This keeps those with the service
     * action and maps each to its msgId, in send order.
     */
    private List<String> serviceRequests() {
        return shadowOf(context).getBroadcastIntents().stream()
                .filter(intent -> AccountManagerClient.SERVICE_ACTION.equals(intent.getAction()))
                .map(intent -> intent.getStringExtra(IntentBuilder.EXTRA_MSG_ID))
                .collect(Collectors.toList());
    }

    @Test
    public void listenersAreHeardOnceAndNotAfterRemoveOrUnInit() throws Exception {
        // The listener from setUp is added again, yet one online broadcast yields one event, so a
        // duplicate add does not double the callback.
        client.addSubscriberListener(listener);
        online(true);
        assertEquals(Arrays.asList("net true"), events);

        client.removeSubscriberListener(listener);
        online(true);
        assertEquals(1, events.size());

        // unInit drops queued work and unregisters the receivers.
        client.addSubscriberListener(listener);
        client.accountChange(4);
        client.unInit();
        // Re-adding the listener after unInit shows that the silence below comes from the
        // receivers, not from a missing listener.
        client.addSubscriberListener(listener);
        online(true);
        assertEquals(1, events.size());
    }

    @Test
    public void onlineStateReachesListeners() {
        online(true);
        online(false);
        assertEquals(Arrays.asList("net true", "net false"), events);
    }

    @Test
    public void clientInsertsQueriesUpdatesAndDeletesTheAccount() throws Exception {
        // An empty table answers null. Deleting the same id twice gives true then false, because
        // the second delete removes no row.
        assertNull(await(client::queryAccount));
        assertTrue(await(l -> client.insertAccount(new AccountInfo("u1", "Ann"), l)));
        AccountInfo info = await(client::queryAccount);
        assertEquals("Ann", info.getUserName());

        assertTrue(await(l -> client.updateAccount(new AccountInfo("u1", "Bea"), l)));
        info = await(client::queryAccount);
        assertEquals("Bea", info.getUserName());

        assertTrue(await(l -> client.deleteAccount("u1", l)));
        assertNull(await(client::queryAccount));
        assertFalse(await(l -> client.deleteAccount("u1", l)));
    }

    @Test
    public void accountManagerKeepsAList() throws Exception {
        AccountManager manager = AccountManager.getInstance(context);
        assertFalse(await(l -> manager.hasAccount(new BaseSubscriber<>(l))));
        // Two rows are inserted and only u2 is renamed. The expected list order is insertion
        // order, since no sort is given.
        assertTrue(await(l -> manager.insertAccountList(Arrays.asList(new AccountInfo("u1", "Ann"),
                new AccountInfo("u2", "Bob")), new BaseSubscriber<>(l))));
        assertTrue(await(l -> manager.updateAccountList(Collections.singletonList(new AccountInfo("u2", "Bo")),
                new BaseSubscriber<>(l))));
        List<AccountInfo> list = await(l -> manager.queryAccountList(new BaseSubscriber<>(l)));
        assertEquals(Arrays.asList("u1 Ann", "u2 Bo"), list.stream()
                .map(info -> info.getUserId() + " " + info.getUserName()).collect(Collectors.toList()));
        assertTrue(await(l -> manager.hasAccount(new BaseSubscriber<>(l))));

        // Both ids go into one delete; hasAccount then sees an empty table.
        assertTrue(await(l -> manager.deleteAccountList(Arrays.asList("u1", "u2"), new BaseSubscriber<>(l))));
        assertFalse(await(l -> manager.hasAccount(new BaseSubscriber<>(l))));
    }

    @Test
    public void accountStateManagerFollowsAccountChanges() throws Exception {
        AccountStateManager stateManager = AccountStateManager.getInstance();
        stateManager.init(context);
        assertNull(stateManager.getAccountInfo());

        assertTrue(await(l -> client.insertAccount(new AccountInfo("u1", "Ann"), l)));
        // Checked without waiting, unlike the update and delete below, which wait until the client
        // listener has heard the broadcast before reading the state.
        assertEquals("Ann", stateManager.getAccountInfo().getUserName());
        assertTrue(await(l -> client.updateAccount(new AccountInfo("u1", "Bea"), l)));
        waitFor(() -> events.size() == 2);
        assertEquals("Bea", stateManager.getAccountInfo().getUserName());
        assertTrue(await(l -> client.deleteAccount("u1", l)));
        waitFor(() -> events.size() == 3);
        assertNull(stateManager.getAccountInfo());
    }

    @Test
    public void accountChangesReachListeners() throws Exception {
        assertTrue(await(l -> client.insertAccount(new AccountInfo("u1", "Ann"), l)));
        waitFor(() -> events.size() == 1);
        assertTrue(await(l -> client.updateAccount(new AccountInfo("u1", "Bea"), l)));
        waitFor(() -> events.size() == 2);
        assertTrue(await(l -> client.deleteAccount("u1", l)));
        waitFor(() -> events.size() == 3);
        // Insert and update both arrive as accountChange with the stored account, and delete
        // arrives as accountDelete.
        assertEquals(Arrays.asList("account u1 Ann", "account u1 Bea", "delete"), events);
    }

    @Test
    public void sendsStoreTheMessageAndTellTheService() throws Exception {
        String chat = client.sendChatMessage("a", Arrays.asList("b", "c"), "hi");
        String group = client.sendChatMessageToGroup("a", "7", "all");
        String extraUser = client.sendExtraMessageToUser("a", Collections.singletonList("b"), "x");
        String extraGroup = client.sendExtraMessageToGroup("a", "7", "y");
        // The four sends finish asynchronously, so the service requests are compared after
        // sorting.
        waitFor(() -> serviceRequests().size() == 4);
        List<String> sent = Arrays.asList(chat, group, extraUser, extraGroup);
        assertEquals(sent.stream().sorted().collect(Collectors.toList()),
                serviceRequests().stream().sorted().collect(Collectors.toList()));

        List<String> stored = new ArrayList<>();
        for (String msgId : sent) {
            ZkLocalMessage m = query(msgId);
            stored.add(m.getMessageType() + " " + m.getSendUserId() + " " + m.getToUserList() + " '"
                    + m.getGroupId() + "' " + m.getChatContent());
        }
        // Chat sends are type 10 and extra sends are type 12. User sends keep groupId empty, and
        // group sends store an empty toUserList, read back as [].
        assertEquals(Arrays.asList("10 a [b, c] '' hi", "10 a [] '7' all", "12 a [b] '' x", "12 a [] '7' y"), stored);

        client.againSendChatMessage(chat);
        client.againSendExtraMessage(extraUser);
        // Asserted without waiting, so both resends must have broadcast their msgId by the time
        // they return.
        assertEquals(Arrays.asList(chat, extraUser), serviceRequests().subList(4, 6));
    }

    @Test
    public void serviceResponsesReachListenersWithTheStoredMessage() throws Exception {
        // With StubMessageService answering the service action, each send should come back to the
        // listener with the stored message's content.
        context.registerReceiver(new StubMessageService(), new IntentFilter(AccountManagerClient.SERVICE_ACTION),
                Context.RECEIVER_EXPORTED);
        String chat = client.sendChatMessage("a", Collections.singletonList("b"), "hi");
        waitFor(() -> events.size() == 1);
        String extra = client.sendExtraMessageToGroup("a", "7", "x");
        waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("chat " + chat + " hi", "extra " + extra + " x"), events);
    }

    @Test
    public void messagesAreReadByIdConversationGroupAndContent() throws Exception {
        // Times 1 to 6 fix the order. The a-b conversation holds first, reply and third as chat
        // messages; the type-12 row and the row from c stay out of it.
        ZkLocalMessage first = store(message("a", "b", "", 10, 1, "hello"));
        ZkLocalMessage reply = store(message("b", "a", "", 10, 2, "it's me"));
        ZkLocalMessage third = store(message("a", "b", "", 10, 3, "third"));
        store(message("a", "b", "", 12, 4, "extra"));
        store(message("c", "b", "", 10, 5, "other"));
        ZkLocalMessage group = store(message("a", null, "7", 10, 6, "group hi"));

        ZkLocalMessage read = query(first.getMsgId());
        assertEquals("hello " + Collections.singletonList("b"), read.getChatContent() + " " + read.getToUserList());
        assertNull(query(""));
        assertNull(query("unknown"));
        // A null id is reported through error as a NullPointerException rather than thrown to the
        // caller.
        assertTrue(call((ResultListener<ZkLocalMessage> l) -> client.queryMessage(null, l)).error instanceof NullPointerException);

        // Newest first, two per page, with pages counted from 1. Page 1 is third and reply, page 2
        // of the same conversation seen from b is first, and page 0 is empty.
        assertEquals(Arrays.asList(third.getMsgId(), reply.getMsgId()),
                ids(await(l -> client.queryMessageByReceiver("a", "b", 1, 2, l))));
        assertEquals(Arrays.asList(first.getMsgId()), ids(await(l -> client.queryMessageByReceiver("b", "a", 2, 2, l))));
        assertEquals(Collections.emptyList(), ids(await(l -> client.queryMessageByReceiver("a", "b", 0, 2, l))));

        assertEquals(Arrays.asList(group.getMsgId()), ids(await(l -> client.queryMessageByGroup("7", 1, 10, l))));
        // "it's%" selects only the message starting with "it's"; the apostrophe checks that a
        // quote in the condition does not break the query.
        assertEquals(Arrays.asList(reply.getMsgId()), ids(await(l -> client.queryMessageByCondition("it's%", 1, 10, l))));
    }

    @Test
    public void messageStateIsUpdatedAndDeleted() throws Exception {
        ZkLocalMessage message = store(message("a", "b", "", 10, 1, "hello"));
        String msgId = message.getMsgId();

        assertTrue(await(l -> messageManager.updateMessageState(msgId, 3, new BaseSubscriber<>(l))));
        ZkLocalMessage read = query(msgId);
        // The id form changes only retCode, so the content and time 1 are kept. An unknown id
        // updates nothing and reports false.
        assertEquals("3 hello 1", read.getRetCode() + " " + read.getChatContent() + " " + read.getTime());
        assertFalse(await(l -> messageManager.updateMessageState("unknown", 3, new BaseSubscriber<>(l))));

        message.setRetCode(5);
        message.setChatContent("edited");
        // The object form writes the edited retCode and content together.
        assertTrue(await(l -> messageManager.updateMessageState(message, new BaseSubscriber<>(l))));
        read = query(msgId);
        assertEquals("5 edited", read.getRetCode() + " " + read.getChatContent());

        // An empty id matches no row, so the result is false.
        assertFalse(await(l -> messageManager.deleteMessage("", new BaseSubscriber<>(l))));
        assertTrue(await(l -> messageManager.deleteMessage(msgId, new BaseSubscriber<>(l))));
        assertNull(query(msgId));
    }

    @Test
    public void unreadMessagesAreListedAndCounted() throws Exception {
        // Rows in the form the message service stores: toUserList with a trailing comma.
        String[][] rows = {{"a", "b,", "", "1"}, {"b", "a,", "", "3"}, {"a", "b,", "", "3"}, {"c", "b,", "", "3"},
                {"a", "", "7", "3"}, {"a", "", "8", "1"}};
        List<String> msgIds = new ArrayList<>();
        for (String[] row : rows) {
            // time is the row's index, 0 to 5, so newest first puts index 2 before index 1.
            ZkLocalMessage message = message(row[0], null, row[2], 10, msgIds.size(), "m");
            message.setRetCode(Integer.parseInt(row[3]));
            ContentValues values = TransformHelper.getZkLocalMessageContentValues(message);
            // Replaces the converted "" with the raw form, since message() got a null toUser.
            values.put("toUserList", row[1]);
            // Written straight through the resolver, bypassing MessageManager, so the raw
            // toUserList is kept.
            context.getContentResolver().insert(Constance.MESSAGE_URI, values);
            msgIds.add(message.getMsgId());
        }

        // The expectations count exactly the retCode 3 rows: indexes 1 and 2 in the a-b
        // conversation, index 4 for group 7, and indexes 1 to 4 over all rows, giving 2, 1 and 4.
        assertEquals(Arrays.asList(msgIds.get(2), msgIds.get(1)),
                ids(await(l -> messageManager.queryUnReadMessageList("a", "b", 1, 10, new BaseSubscriber<>(l)))));
        assertEquals(2, (int) await((ResultListener<Integer> l) -> messageManager.getUnReadMessageCount("a", "b", new BaseSubscriber<>(l))));
        assertEquals(1, (int) await((ResultListener<Integer> l) -> messageManager.getUnReadMessageCount("7", new BaseSubscriber<>(l))));
        assertEquals(4, (int) await((ResultListener<Integer> l) -> messageManager.getUnReadMessageCount(new BaseSubscriber<>(l))));
    }
}
