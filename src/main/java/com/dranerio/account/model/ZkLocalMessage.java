/*
 * Mutable holder whose fields map one to one onto tb_message columns. TransformHelper writes them
 * to ContentValues, and it fills a new instance from a cursor row through the setters, replacing
 * the defaults set here.
 */
package com.dranerio.account.model;

import java.util.List;
import java.util.UUID;

/**
 * One chat or extra message as stored in tb_message. A new message already has its msgId and
 * time; one-to-one messages keep groupId empty.
 */
public class ZkLocalMessage {
    /**
     * Each new instance gets its own random UUID, so two messages built separately never share an
     * id unless one is set.
     */
    private String msgId = UUID.randomUUID().toString();
    private String sendUserId;
    /**
     * May be null; TransformHelper stores null as an empty string and reads it back as an empty
     * list, not null.
     */
    private List<String> toUserList;
    private String groupId = "";
    private String chatContent;
    // 10: 聊天消息, 12: 扩展消息
    private int messageType;
    private int retCode;
    /**
     * Milliseconds since the epoch at construction, until a setter or a stored row replaces it.
     */
    private long time = System.currentTimeMillis();

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getSendUserId() {
        return sendUserId;
    }

    public void setSendUserId(String sendUserId) {
        this.sendUserId = sendUserId;
    }

    public List<String> getToUserList() {
        return toUserList;
    }

    public void setToUserList(List<String> toUserList) {
        this.toUserList = toUserList;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getChatContent() {
        return chatContent;
    }

    public void setChatContent(String chatContent) {
        this.chatContent = chatContent;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public int getRetCode() {
        return retCode;
    }

    public void setRetCode(int retCode) {
        this.retCode = retCode;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
