/*
 * Process-wide entry point for reading and writing the local account and chat messages, and for
 * hearing about changes to them. Account calls go to an AccountManager and message calls to a
 * MessageManager, each with the caller's ResultListener wrapped in a BaseSubscriber. A sent
 * message is stored first, and then a broadcast carrying its msgId asks the message service to
 * deliver it. Change notices arrive through accountChange, messageChange and netChange, are queued
 * on a main-looper Handler, and are passed on to every registered ClientListener. init must run
 * before any other call, and unInit drops the listeners, receivers and queued notices.
 */
package com.dranerio.account;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.dranerio.account.control.AccountManager;
import com.dranerio.account.control.AccountStateManager;
import com.dranerio.account.control.BaseManager;
import com.dranerio.account.control.MessageManager;
import com.dranerio.account.model.AccountInfo;
import com.dranerio.account.model.ZkLocalMessage;
import com.dranerio.account.notify.AccountMessageReceiver;
import com.dranerio.account.notify.IntentBuilder;
import com.dranerio.account.notify.ResponseMessageReceiver;
import com.dranerio.account.subscriber.BaseSubscriber;

import java.util.ArrayList;
import java.util.List;

import rx.Subscriber;

public class AccountManagerClient {
    // What the message service's receiver listens for.
    public static final String SERVICE_ACTION = "com.zongke.hapiloimservice.service.MessageHandlerService.AcceptMessageBroadcastReceiver";

    /**
     * Set by init. Every query, send and broadcast depends on it, so calling any of them before
     * init throws a NullPointerException.
     */
    private Context appContext;
    private static AccountManagerClient instance;
    /**
     * Declared as the BaseManager interface but always filled with AccountManager's instance.
     */
    private BaseManager asynchronousManager;
    private MessageManager messageManager;
    private AccountMessageReceiver accountMessageReceiver;
    private ResponseMessageReceiver responseMessageReceiver;
    /**
     * Bound to the main looper, so handleMessage and the delivery loops it calls directly run on
     * the main thread, whichever thread posted the notice.
     */
    private MessageHandler messageHandler = new MessageHandler(Looper.getMainLooper());
    /**
     * Duplicates are kept out by addSubscriberListener, and the delivery loops skip null entries.
     */
    private List<ClientListener> subscriberList = new ArrayList<ClientListener>();

    private AccountManagerClient() {

    }

    /**
     * Synchronized so that two threads making the first call cannot create two instances.
     */
    public synchronized static AccountManagerClient getInstance() {
        if (instance == null) {
            instance = new AccountManagerClient();
        }
        return instance;
    }

    public void init(Context context) {
        // Holding the application context rather than the one passed in keeps a short-lived
        // context, such as an Activity, from being pinned by the singleton.
        this.appContext = context.getApplicationContext();
        if (asynchronousManager == null) {
            asynchronousManager = AccountManager.getInstance(appContext);
        }
        if (messageManager == null) {
            messageManager = MessageManager.getInstance(appContext);
        }

        if (accountMessageReceiver == null) {
            accountMessageReceiver = new AccountMessageReceiver();
        }
        // Registration runs on every init call, even when the receiver already existed. Each
        // receiver gets this client so it can report back.
        accountMessageReceiver.register(appContext, this);

        if (responseMessageReceiver == null) {
            responseMessageReceiver = new ResponseMessageReceiver();
        }
        responseMessageReceiver.register(appContext, this);
    }

    public void unInit() {
        subscriberList.clear();
        if (accountMessageReceiver != null) {
            accountMessageReceiver.unregister(appContext);
            accountMessageReceiver = null;
        }

        if (responseMessageReceiver != null) {
            responseMessageReceiver.unregister(appContext);
            responseMessageReceiver = null;
        }
        // 2/3: 账号插入或更新, 4: 账号删除
        messageHandler.removeMessages(4);
        // Dropping the queued notices keeps them from starting queries once messageManager has
        // released its resources below.
        messageHandler.removeMessages(3);
        messageHandler.removeMessages(2);
        messageHandler.removeMessages(MessageHandler.TASK_MESSAGE_RESPONSE);
        if (messageManager != null) {
            // The manager fields are not nulled, so a later init reuses the same instances.
            messageManager.releaseResource();
        }
    }

    //查询账号
    public void queryAccount(ResultListener<AccountInfo> listener) {
        asynchronousManager.queryAccount(createSubscriber(listener));
    }

    /**
     * Each call gets a new adapter, so one listener can be passed to several calls at once.
     */
    private <T> BaseSubscriber<T> createSubscriber(ResultListener<T> listener) {
        return new BaseSubscriber<T>(listener);
    }

    //更新账号
    public void updateAccount(AccountInfo info, ResultListener<Boolean> listener) {
        asynchronousManager.updateAccount(info, createSubscriber(listener));
    }

    //插入账号
    public void insertAccount(AccountInfo info, ResultListener<Boolean> listener) {
        asynchronousManager.insertAccount(info, createSubscriber(listener));
    }

    //删除账号
    public void deleteAccount(String userId, ResultListener<Boolean> listener) {
        asynchronousManager.deleteAccount(userId, createSubscriber(listener));
    }

    //根据msgId查询消息
    public void queryMessage(String msgId, ResultListener<ZkLocalMessage> listener) {
        messageManager.queryMessageById(msgId, createSubscriber(listener));
    }

    //查询一对一消息列表
    public void queryMessageByReceiver(String sendUserId, String recvUserId, int pageIndex, int pageSize, ResultListener<List<ZkLocalMessage>> listener) {

        messageManager.queryMessageList(sendUserId, recvUserId, pageIndex, pageSize, createSubscriber(listener));
    }

    //查询群聊消息列表
    public void queryMessageByGroup(String groupId, int pageIndex, int pageSize, ResultListener<List<ZkLocalMessage>> listener) {
        // groupId must be a decimal int string. Integer.parseInt throws NumberFormatException for
        // anything else, null included.
        messageManager.queryMessageList(Integer.parseInt(groupId), pageIndex, pageSize, createSubscriber(listener));
    }

    //根据条件查询消息列表
    public void queryMessageByCondition(String where, int pageIndex, int pageSize, ResultListener<List<ZkLocalMessage>> listener) {
        messageManager.queryMessageList(where, pageIndex, pageSize, createSubscriber(listener));
    }

    //再次发送聊天消息
    public void againSendChatMessage(String msgId) {
        // A resend only broadcasts the id of a message that is already stored. It does not change
        // the message here.
        notifyService(msgId);
    }

    //再次发送扩展消息
    public void againSendExtraMessage(String msgId) {
        notifyService(msgId);
    }

    //发送聊天消息,返回msgId
    public String sendChatMessage(String sendUserId, List<String> receiver, String message) {
        ZkLocalMessage zkLocalMessage = new ZkLocalMessage();
        // Type 10 marks a chat message and 12 an extra message. handlerMessageResponse sends type
        // 12 to extraMessageResponse and every other type to chatMessageResponse.
        zkLocalMessage.setMessageType(10);
        zkLocalMessage.setSendUserId(sendUserId);
        zkLocalMessage.setChatContent(message);
        zkLocalMessage.setToUserList(receiver);
        sendMessage(zkLocalMessage);
        // The id is read as soon as sendMessage returns, while the insert may still be running.
        return zkLocalMessage.getMsgId();
    }

    //发送群聊消息,返回msgId
    public String sendChatMessageToGroup(String sendUserId, String groupId, String message) {
        ZkLocalMessage zkLocalMessage = new ZkLocalMessage();
        zkLocalMessage.setMessageType(10);
        zkLocalMessage.setSendUserId(sendUserId);
        zkLocalMessage.setChatContent(message);
        zkLocalMessage.setGroupId(groupId);
        sendMessage(zkLocalMessage);
        return zkLocalMessage.getMsgId();
    }

    /**
     * The service is notified whether the insert completes or fails, so delivery is still
     * attempted when local storage fails. If insertMessage itself throws, the exception is only
     * printed and no broadcast is sent.
     */
    private void sendMessage(final ZkLocalMessage zkLocalMessage) {
        try {
            messageManager.insertMessage(zkLocalMessage, new Subscriber<Boolean>() {
                @Override
                public void onCompleted() {
                    notifyService(zkLocalMessage.getMsgId());
                }

                @Override
                public void onError(Throwable e) {
                    notifyService(zkLocalMessage.getMsgId());
                }

                @Override
                public void onNext(Boolean aBoolean) {

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //发送扩展消息，返回msgId
    public String sendExtraMessageToUser(String sendUserId, List<String> receiver, String message) {
        ZkLocalMessage zkLocalMessage = new ZkLocalMessage();
        zkLocalMessage.setMessageType(12);
        zkLocalMessage.setSendUserId(sendUserId);
        zkLocalMessage.setChatContent(message);
        zkLocalMessage.setToUserList(receiver);
        sendMessage(zkLocalMessage);
        return zkLocalMessage.getMsgId();
    }

    //发送群聊扩展消息,返回msgId
    public String sendExtraMessageToGroup(String sendUserId, String groupId, String message) {
        ZkLocalMessage zkLocalMessage = new ZkLocalMessage();
        zkLocalMessage.setMessageType(12);
        zkLocalMessage.setSendUserId(sendUserId);
        zkLocalMessage.setChatContent(message);
        zkLocalMessage.setGroupId(groupId);
        sendMessage(zkLocalMessage);
        return zkLocalMessage.getMsgId();
    }

    //通知service发送消息
    private void notifyService(String msgId) {
        // The intent carries just SERVICE_ACTION and the msgId. The service has to look the
        // message up by that id.
        appContext.sendBroadcast(IntentBuilder.builderMessageIntent(SERVICE_ACTION, msgId));
    }

    //监听账号变化的监听器
    public void addSubscriberListener(ClientListener changeListener) {
        // Adding a listener that is already present, as judged by equals, does nothing.
        if (!subscriberList.contains(changeListener)) {
            subscriberList.add(changeListener);
        }
    }

    //监听账号变化的监听器
    public void removeSubscriberListener(ClientListener changeListener) {
        subscriberList.remove(changeListener);
    }

    /**
     * Every taskType clears the account cached by AccountStateManager. Only 2, 3 and 4 have a case
     * in handleMessage; any other taskType is queued and then dropped.
     */
    public void accountChange(int taskType) {
        AccountStateManager.getInstance().clearAccountInfo();
        // The account is removed from the cache before the notice is queued, so a listener that
        // then calls AccountStateManager.getAccountInfo gets a fresh synchronous query.
        messageHandler.obtainMessage(taskType).sendToTarget();
    }

    public void messageChange(String msgId) {
        // The msgId travels in Message.obj and is cast back to String in handleMessage.
        messageHandler.obtainMessage(MessageHandler.TASK_MESSAGE_RESPONSE, msgId).sendToTarget();
    }

    public void netChange(boolean isOnline) {
        // isOnline is boxed into Message.obj and unboxed by the boolean cast in handleMessage.
        messageHandler.obtainMessage(MessageHandler.TASK_NET_RESULT, isOnline).sendToTarget();
    }

    private final class MessageHandler extends Handler {
        /**
         * 110 and 111 stay clear of the account task types 2, 3 and 4, which share this handler.
         */
        public static final int TASK_MESSAGE_RESPONSE = 110;
        public static final int TASK_NET_RESULT = 111;

        public MessageHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(final Message msg) {
            // Any other what value falls through the switch and is ignored.
            switch (msg.what) {
                case 2:
                case 3:
                    handlerInsertOrUpdate();
                    break;
                case 4:
                    handlerDelete();
                    break;
                case TASK_MESSAGE_RESPONSE:
                    handlerMessageResponse((String) msg.obj);
                    break;
                case TASK_NET_RESULT:
                    handlerNetResponse((boolean) msg.obj);
                    break;
            }
        }
    }

    private void handlerNetResponse(boolean isOnline) {
        for (ClientListener listener : subscriberList) {
            if (listener != null) {
                listener.netChangeResult(isOnline);
            }
        }
    }

    /**
     * The message is read again from storage by id rather than passed along, so listeners get the
     * stored copy.
     */
    private void handlerMessageResponse(String msgId){
        queryMessage(msgId, new ResultListener<ZkLocalMessage>() {
            @Override
            public void result(ZkLocalMessage data) {
                for (ClientListener listener : subscriberList) {
                    if (listener != null) {
                        if (data.getMessageType() == 12) {
                            listener.extraMessageResponse(data);
                        } else {
                            listener.chatMessageResponse(data);
                        }
                    }
                }
            }

            @Override
            public void error(Exception e) {

            }
        });
    }

    /**
     * The account is queried asynchronously again, because the notice itself carries only a task
     * type. On error, no listener is told of the change.
     */
    private void handlerInsertOrUpdate() {
        queryAccount(new ResultListener<AccountInfo>() {
            @Override
            public void result(AccountInfo data) {
                for (ClientListener listener : subscriberList) {
                    if (listener != null) {
                        listener.accountChange(data);
                    }
                }
            }

            @Override
            public void error(Exception e) {
            }
        });
    }

    /**
     * A deletion needs no query: listeners are only told that the account is gone.
     */
    private void handlerDelete() {
        for (ClientListener listener : subscriberList) {
            if (listener != null) {
                listener.accountDelete();
            }
        }
    }
}
