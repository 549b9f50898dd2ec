/*
 * Connects the plugin to an XMPP server through the shared Smack connection that IMTool hands out.
 * login runs on a worker thread and registers this object as the chat, roster and file-transfer
 * listener, then installs a connection listener. After that, incoming one-to-one messages, room
 * messages, invitations and roster changes reach the DefaultJabberCallback stored at login and the
 * group listener set through setGroupCallback. Room operations go through getMultiUserChat, which
 * caches one MyMultiUserChat per room id in userChatList and rebuilds instances whose connection
 * dropped. Request/reply calls register a packet-ID collector before sending, wait once with a
 * timeout, then cancel the collector.
 */
package org.sytavik.wbpalmstar.plugin.uexim.im;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.ChatManagerListener;
import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.PrivacyList;
import org.jivesoftware.smack.PrivacyListManager;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterEntry;
import org.jivesoftware.smack.RosterGroup;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PrivacyItem;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.FormField;
import org.jivesoftware.smackx.OfflineMessageManager;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferManager;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;
import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.HostedRoom;
import org.jivesoftware.smackx.muc.InvitationListener;
import org.jivesoftware.smackx.muc.InvitationRejectionListener;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.muc.ParticipantStatusListener;
import org.jivesoftware.smackx.muc.RoomInfo;
import org.jivesoftware.smackx.muc.SubjectUpdatedListener;
import org.jivesoftware.smackx.muc.UserStatusListener;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCUser;
import org.jivesoftware.smackx.packet.Time;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.jivesoftware.smackx.search.UserSearchManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexim.ChatService;
import org.sytavik.wbpalmstar.plugin.uexim.EUExIM;
import org.sytavik.wbpalmstar.plugin.uexim.IMConfig;
import org.sytavik.wbpalmstar.plugin.uexim.IMUtility;
import org.sytavik.wbpalmstar.plugin.uexim.MessageFactory;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChatMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ChaterInfo;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupInfoBean;
import org.sytavik.wbpalmstar.plugin.uexim.bean.GroupMsg;
import org.sytavik.wbpalmstar.plugin.uexim.bean.ParticipantStatusBean;
import org.sytavik.wbpalmstar.plugin.uexim.bean.UserStatusBean;
import org.sytavik.wbpalmstar.plugin.uexim.dao.ChaterInfoDao;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.ChatHistoryMessage;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.ChatMessageRevoke;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.LoginHistory;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.MUCHistoryMessage;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.MUCNotDisturbOrShield;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;

/**
 * A single instance serves as the ChatManager, Roster and FileTransferManager listener, so its
 * callback fields are shared by every path. Callbacks from Smack run on Smack's own threads, while
 * many public methods start their own worker threads.
 */
public class Jabber implements FileTransferListener, ChatManagerListener,
        RosterListener {
    /**
     * Assigned only by setCallback during login, after the server has accepted the credentials.
     * Until then it is null, and most delivery paths check it before use.
     */
    private DefaultJabberCallback jabberCallback;
    /**
     * The latest incoming file offer. Each new offer replaces the one before, and receiveFile and
     * refuseAcceptFile act on whichever offer is held at that moment.
     */
    private FileTransferRequest request;
    /**
     * Receives room-level events such as invitations, declines, kicks, renames, deletions and
     * member presence. It is set through setGroupCallback and may be null, which several handlers
     * check.
     */
    private EUExIM.ChatGroupChangeListener mGroupCallback;
    private static final String TAG = "Jabber";
    /**
     * Kept for callers through the getter and setter. login takes its own lastMsgTime argument and
     * does not read this field.
     */
    private long lastMsgTime = 0;

    public long getLastMsgTime() {
        return lastMsgTime;
    }

    public void setLastMsgTime(long lastMsgTime) {
        this.lastMsgTime = lastMsgTime;
    }

    /**
     * Returns at once; all work happens on a new thread, and the outcome is reported through
     * callback.onLoginCallback. The steps that follow the login must stay in this order: the
     * callback is stored and the chat listener is registered before the presence is sent. The
     * server may push queued messages as soon as it sees that presence, and both must be ready to
     * handle them.
     */
    public void login(final String username, final String password, String serverIp, int port,
                      final long lastMsgTime, final DefaultJabberCallback callback) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    XMPPConnection conn = IMTool.getConnection();
                    // One retry: if the first login throws, it is tried once more. A second
                    // failure falls through to the outer catch, which closes the connection and
                    // reports false.
                    try {
                        Log.i("uexIM_Jabber", "login first !");
                        conn.login(username, password);
                    } catch (Exception e) {
                        Log.i("uexIM_Jabber", "login again ! \n " + e.getMessage());
                        conn.login(username, password);
                    }

                    conn.getRoster().addRosterListener(Jabber.this);

                    // Activates the fixed block list that addToPrivacyList maintains. If no such
                    // list exists on the server yet, the exception is logged and login carries on.
                    try {
                        PrivacyListManager plm = PrivacyListManager.getInstanceFor(conn);
                        plm.setActiveListName("appcanPrivacy");

                    } catch (Exception e) {
                        LogUtils.e(TAG, "屏蔽名单为空");
                        e.printStackTrace();
                    }

                    // Must come before the presence is sent, so that messages and connection
                    // events triggered by going online find a callback to deliver to.
                    Jabber.this.setCallback(callback);

                    // Available presence with status text "online", priority 0 and mode available.
                    Presence presence = new Presence(Presence.Type.available,
                            "online", 0, Presence.Mode.available);

                    // The sender is built from the username plus the configured server name and
                    // resource. For example, user "bob" becomes
                    // bob@<SERVER_NAME>/<SERVER_RESOURCE>.
                    presence.setFrom(username + "@" + IMConfig.SERVER_NAME + "/"
                            + IMConfig.SERVER_RESOURCE);
                    try {
                        // The LoginHistory extension tells the server what backlog to replay. With
                        // lastMsgTime 5000, history starts at Date(5000). With 0, at most one
                        // stanza is requested. If building it fails, the presence is still sent
                        // without it.
                        LoginHistory h = new LoginHistory();
                        if (lastMsgTime != 0) {
                            h.setSince(new Date(lastMsgTime));
                        } else {
                            h.setMaxStanzas(1);
                        }
                        presence.addExtension(h);
                        LogUtils.i(TAG, "Login : " + presence.toXML());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Installs the listener that maps closed connections to onOffLine and
                    // onConflictOffline; it relies on jabberCallback having been set above.
                    IMTool.setConnectionListener(connectionListener);

                    ChatManager cm = IMTool.getConnection().getChatManager();
                    cm.addChatListener(Jabber.this);
                    IMTool.getConnection().sendPacket(presence);

                    // Registers this object for incoming file offers, which fileTransferRequest
                    // stores.
                    FileTransferManager manager = new FileTransferManager(
                            IMTool.getConnection());
                    manager.addFileTransferListener(Jabber.this);

                    // Success is reported before the invitation listener is attached below. An
                    // exception from that later call would still reach the catch and also report
                    // false.
                    if (callback != null) {
                        callback.onLoginCallback(true);
                    }

                    if (callback != null) {
                    // The callback doubles as the invitation listener; its invitationReceived
                    // strips domains and calls jabberReceiveInviteCallback.
                    MyMultiUserChat.addInvitationListener(IMTool.getConnection(),
                            callback);
                    }


                } catch (Exception e) {
                    e.printStackTrace();
                    Log.e("uexIM_Jabber", "Login fail !!! Then close the connection !");
                    IMTool.closeConnection();
                    if (callback != null) {
                        callback.onLoginCallback(false);
                    }
                }
            }
        }).start();

    }

    /**
     * Sends a MUCNotDisturbOrShield IQ to the room service muc.<SERVER_NAME>. It carries a single
     * item holding the user's full JID and the caller's type, because the second setType
     * overwrites "notify". It blocks for up to the configured reply timeout. If no reply arrives,
     * or the reply carries an error, it throws XMPPException; otherwise it returns the reply's
     * items.
     */
    public Iterator<MUCNotDisturbOrShield.Item> getMUCNotDisturbOrShield(String type) throws XMPPException {

        MUCNotDisturbOrShield iq = new MUCNotDisturbOrShield();
        MUCNotDisturbOrShield.Item item = new MUCNotDisturbOrShield.Item();
        iq.setTo("muc." + IMConfig.SERVER_NAME);
        item.setJid(IMTool.getConnection().getUser());
        item.setType("notify");
        item.setType(type);
        iq.addItem(item);

        // The collector is created before sending, so a reply that arrives immediately is still
        // caught.
        PacketFilter responseFilter = new PacketIDFilter(
                iq.getPacketID());

        PacketCollector response = IMTool.getConnection()
                .createPacketCollector(responseFilter);

        IMTool.getConnection().sendPacket(iq);

        // The cast needs a provider that parses the reply as MUCNotDisturbOrShield; any other
        // packet type with the same ID raises ClassCastException to the caller.
        MUCNotDisturbOrShield answer = (MUCNotDisturbOrShield) response
                .nextResult(SmackConfiguration.getPacketReplyTimeout());

        // Cancelling unregisters the collector from the connection; otherwise it would keep
        // collecting packets with this ID.
        response.cancel();

        if (answer == null) {
            Log.i("uexIM_Jabber", "getChatHistoryMessage No response from server.");
            throw new XMPPException("No response from server.");
        } else if (answer.getError() != null) {

            Log.i("uexIM_Jabber", "Error :" + answer.getError());
            throw new XMPPException("No response from server.");
        }
        return answer.getItems();
    }


    /**
     * Fetches offline messages, hands each one with a body to jabberCallback, then deletes them
     * from the server. If fetching throws, nothing is deleted.
     */
    public void setupOffline() {
        OfflineMessageManager offLineManager = new OfflineMessageManager(
                IMTool.getConnection());
        try {
            // The whole offline batch is fetched before any delivery. A message is passed on only
            // if a callback exists and the body is non-empty; the others are skipped but still
            // deleted at the end.
            Iterator<Message> it = offLineManager.getMessages();
            while (it.hasNext()) {
                Message message = it.next();
                if (jabberCallback != null
                        && !TextUtils.isEmpty(message.getBody())) {
                    // The same delivery as chatCreated's listener gives a live message.
                    ChatMsg chatMessage = MessageFactory.parseChatMsg(message);
                    if (chatMessage != null) {
                        jabberCallback.onReceiveMessage(chatMessage,
                                StringUtils.parseName(message.getTo()));
                    }
                }
            }
            // Runs only after the loop finishes, so an exception thrown by the callback or the
            // parser mid-batch leaves every message on the server.
            offLineManager.deleteMessages();
        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * ChatManager calls this for every new chat thread, whether this client or a remote peer
     * opened it, and one message listener is attached to each. Room invitations and declines can
     * arrive as ordinary messages that carry the MUC user extension. They are routed to the group
     * callback here, and everything else goes to jabberCallback.
     */
    @Override
    public void chatCreated(Chat chat, boolean able) {
        chat.addMessageListener(new MessageListener() {
            public void processMessage(Chat chat, Message message) {
                LogUtils.i(TAG, "processMessage->" + message.toXML());
                // Messages of error type are dropped without any notification.
                if (message.getError() != null) {

                } else {
                    String jid = message.getFrom();
                    String to = message.getTo();
                    try {
                        // Only messages that carry the muc#user extension enter the invitation and
                        // decline path; plain chat skips straight to parsing below.
                        PacketExtension packetExtension = message
                                .getExtension("x",
                                        "http://jabber.org/protocol/muc#user");
                        if (packetExtension != null) {
                            String xmlData = packetExtension.toXML();
                            String myJid = IMTool.getConnection().getUser();
                            // Extensions sent from this user's own full JID, or received while the
                            // connection has no user, are discarded entirely and never delivered
                            // as chat.
                            if (myJid == null || myJid.equals(jid)) {
                                LogUtils.i(TAG, " x user message from mySelf return! ");
                                return;
                            }
                            // A null result (parse failure) or a missing group callback falls
                            // through to normal chat delivery. So does a type the switch does not
                            // handle.
                            UserStatusBean userStatus = parsePacket(xmlData);
                            if (userStatus != null && mGroupCallback != null) {
                                // The room name here is the message sender's full address, not the
                                // bare room id.
                                userStatus.setRoomName(message.getFrom());
                                Log.i(TAG, "processMessage->"
                                        + userStatus.getRoomName() + ","
                                        + userStatus.getActor() + ","
                                        + userStatus.getReason());
                                switch (userStatus.getType()) {
                                    case INVITE:
                                        mGroupCallback.invited(
                                                userStatus.getRoomName(),
                                                userStatus.getActor(),
                                                userStatus.getReason());
                                        return;
                                    case DECLINE:
                                        mGroupCallback.refused(
                                                userStatus.getRoomName(),
                                                userStatus.getActor(),
                                                userStatus.getReason());
                                        return;
                                    // Kick notices are consumed without delivery; kick handling
                                    // happens in the userStatusListener and
                                    // participantStatusListener instead.
                                    case KICK:
                                        return;
                                    default:
                                        break;
                                }
                            }
                        }
                    } catch (Exception e) {
                    }

                    // parseChatMsg may return null, and such messages are dropped. The second
                    // argument is the local part of the recipient, derived the same way as in
                    // setupOffline.
                    ChatMsg chatMessage = MessageFactory.parseChatMsg(message);
                    if (jabberCallback != null && chatMessage != null) {
                        jabberCallback.onReceiveMessage(chatMessage,
                                StringUtils.parseName(to));
                    }
                }
            }
        });
    }

    /**
     * Walks the start tags of a muc#user extension with a pull parser. invite and decline set the
     * type and take the actor from their "from" attribute. An item whose role is "none" sets KICK.
     * reason stores its text, and actor records its jid only once KICK is already set. Later tags
     * overwrite earlier fields. Example: <x><invite from="a@s"><reason>hi</reason></invite></x>
     * gives INVITE, actor a@s, reason hi. Any exception, including an item with no role attribute,
     * returns null.
     */
    protected UserStatusBean parsePacket(String xmlData) {
        UserStatusBean userStatusBean = new UserStatusBean();
        XmlPullParserFactory factory = null;
        try {
            factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xmlData));
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = null;
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.END_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equals("invite")) {
                            userStatusBean.setType(UserStatusBean.Type.INVITE);
                            userStatusBean.setActor(parser.getAttributeValue(
                                    null, "from"));
                        } else if (name.equals("decline")) {
                            userStatusBean.setType(UserStatusBean.Type.DECLINE);
                            userStatusBean.setActor(parser.getAttributeValue(
                                    null, "from"));
                        } else if (name.equals("item")) {
                            String strRole = parser.getAttributeValue(null,
                                    "role");
                            // The comparison runs on the attribute value, so an item without a
                            // role attribute throws. The broad catch below then turns that into a
                            // null result.
                            if (strRole.equals("none")) {
                                userStatusBean.setType(UserStatusBean.Type.KICK);
                            }
                        } else if (name.equals("reason")) {
                            userStatusBean.setReason(parser.nextText());
                        } else if (name.equals("actor")) {
                            // Depends on document order: the actor is kept only when the item tag
                            // with role "none" came before it. Otherwise the actor comes solely
                            // from invite or decline.
                            if (userStatusBean.getType() == UserStatusBean.Type.KICK) {
                                userStatusBean.setActor(parser
                                        .getAttributeValue(null, "jid"));
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        break;
                }
                // Advancing past a reason tag is safe because nextText already moved the parser to
                // that tag's end.
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            userStatusBean = null;
        } catch (IOException e) {
            e.printStackTrace();
            userStatusBean = null;
        } catch (Exception e) {
            e.printStackTrace();
            userStatusBean = null;
        }
        return userStatusBean;
    }

    /**
     * Sends one chat message and blocks the calling thread until confirmation. It returns without
     * any callback when imUser is null or empty, or the body is null. The caller's msgId becomes
     * the packet ID, and success means a message carrying that same ID came back within the reply
     * timeout with no error. The outcome goes to onSendFileFinished, which serves as the shared
     * send-result hook.
     */
    public void sendData(String imUser, String messageBody, String msgId, DefaultJabberCallback callback) {
        if (imUser == null || imUser.length() <= 0 || messageBody == null) {
            return;
        }

        ChatManager cm = IMTool.getConnection().getChatManager();
        // Builds the bare JID from the user id and the connection's service name, e.g. "bob"
        // becomes bob@<service>.
        String serUrl = imUser + "@" + IMTool.getServiceName();

        // A new Chat object is created on every call. The null listener means any replies in this
        // thread go to the listener attached by chatCreated.
        Chat newchat = cm.createChat(serUrl, null);

        try {
            Message message = new Message();

            message.setPacketID(msgId);
            message.setBody(messageBody);
            message.setType(Message.Type.chat);

            // The collector matches on the caller's msgId, so a msgId reused while an earlier send
            // is pending could match the wrong packet.
            PacketFilter responseFilter = new PacketIDFilter(
                    message.getPacketID());

            PacketCollector response = IMTool.getConnection()
                    .createPacketCollector(responseFilter);

            newchat.sendMessage(message);

            // A non-Message packet with this ID would throw ClassCastException; the catch below
            // turns that into a false result.
            Message answer = (Message) response
                    .nextResult(SmackConfiguration.getPacketReplyTimeout());
            response.cancel();

            if (answer == null) {
                if (callback != null) {
                    callback.onSendFileFinished(false);
                }
                // On timeout the connection state is logged to help tell a dropped link apart from
                // a server that does not echo messages.
                try {
                    LogUtils.o("send timeout isConnected :  " + IMTool.getConnection().isConnected());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (answer.getError() != null) {
                if (callback != null) {
                    callback.onSendFileFinished(false);
                }
            } else {
                if (callback != null) {
                    callback.onSendFileFinished(true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (callback != null) {
                callback.onSendFileFinished(false);
            }
        }
    }

    /**
     * Blocks the calling thread while it polls every 500 ms until the transfer is done or reports
     * an error. Success requires status complete and progress exactly 1.0. Any exception,
     * including a refused offer, reports false. The 60-second response timeout is a static
     * setting, so it also applies to every other outgoing transfer in the process.
     */
    public void sendFileOld(String user, String filePath, DefaultJabberCallback callback) {
        FileTransferManager manager = new FileTransferManager(
                IMTool.getConnection());
        String fileSer = user + "@" + IMTool.getServiceName();
        OutgoingFileTransfer transfer = manager.createOutgoingFileTransfer(fileSer);
        OutgoingFileTransfer.setResponseTimeout(60 * 1000);
        File file = new File(filePath);
        try {
            transfer.sendFile(file, "Sending....");

            while (!transfer.isDone()
                    && transfer.getStatus() != FileTransfer.Status.error) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if (transfer.getStatus() == FileTransfer.Status.complete
                    && transfer.getProgress() == 1.0) {
                if (callback != null) {
                    callback.onSendFileFinished(true);
                }
            } else {
                if (callback != null) {
                    callback.onSendFileFinished(false);
                }
            }
        } catch (Exception e) {
            if (callback != null) {
                callback.onSendFileFinished(false);
            }
            e.printStackTrace();
        }
    }


    public void createRoom(final String roomName, final String psw, final String roomdesc,
                          final String nickname, final DefaultJabberCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                MyMultiUserChat muc = new MyMultiUserChat(IMTool.getConnection(),
                        roomName + "@muc." + IMTool.getServiceName());

                try {
                    muc.create(nickname);
                    Form form = muc.getConfigurationForm();
                    Form submitForm = form.createAnswerForm();

                    // Copies the server's default value for each visible field into the answer
                    // form, so fields not overridden below keep their server defaults.
                    for (Iterator<FormField> fields = form.getFields(); fields
                            .hasNext(); ) {
                        FormField field = fields.next();
                        if (!FormField.TYPE_HIDDEN.equals(field.getType())
                                && field.getVariable() != null) {
                            submitForm.setDefaultAnswer(field.getVariable());
                        }
                    }

                    List<String> owners = new ArrayList<String>();

                    String owner = IMTool.getConnection().getUser().split("/")[0];

                    owners.add(owner);

                    // The caller's description is used for both the room name and the description
                    // fields.
                    submitForm.setAnswer("muc#roomconfig_roomname", roomdesc);
                    submitForm.setAnswer("muc#roomconfig_roomdesc", roomdesc);
                    // Persistent, public and not moderated; not members-only and without a
                    // password. Occupants may change the subject, and the server keeps logs.
                    submitForm.setAnswer("muc#roomconfig_persistentroom", true);
                    submitForm.setAnswer("muc#roomconfig_publicroom", true);
                    submitForm.setAnswer("muc#roomconfig_moderatedroom", false);
                    submitForm.setAnswer("muc#roomconfig_membersonly", false);
                    submitForm.setAnswer("muc#roomconfig_passwordprotectedroom",
                            false);
                    submitForm.setAnswer("muc#roomconfig_changesubject", true);
                    submitForm.setAnswer("muc#roomconfig_enablelogging", true);
                    // Server-specific fields: presence filtering is switched off, the
                    // filtered-affiliation list names all five affiliations, up to 50 history
                    // messages can be fetched, and presence delivery follows priority.
                    submitForm.setAnswer("tigase#presence_filtering", false);
                    List<String> affiliations = new ArrayList<String>();
                    affiliations.add("owner");
                    affiliations.add("admin");
                    affiliations.add("member");
                    affiliations.add("none");
                    affiliations.add("outcast");
                    submitForm.setAnswer("tigase#presence_filtered_affiliations",
                            affiliations);
                    submitForm.setAnswer("muc#maxhistoryfetch", 50);
                    List<String> delivery_logic = new ArrayList<String>();
                    delivery_logic.add("PREFERE_PRIORITY");
                    submitForm.setAnswer("tigase#presence_delivery_logic",
                            delivery_logic);
                    // Submitting the form unlocks the room. If it throws, the room stays uncached
                    // and the callback gets false.
                    muc.sendConfigurationForm(submitForm);

                    // Cached under the bare room id rather than the full JID, matching the key
                    // getMultiUserChat looks up.
                    if (muc != null)
                        userChatList.put(roomName, muc);
                    if (callback != null) {
                        callback.jabberRoomCreationCallback(roomName, true);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    if (callback != null) {
                        callback.jabberRoomCreationCallback(roomName, false);
                    }
                }
            }
        }).start();

    }

    /**
     * Only forgets the cached room objects; it neither leaves the rooms nor removes their
     * listeners.
     */
    public void clearMultiChatUser() {
        userChatList.clear();
    }

    /**
     * Maps a room id (the part before "@") to its MyMultiUserChat. The map is synchronized.
     * getMultiUserChat also holds its lock for the whole check-and-replace, so the instance cannot
     * be swapped mid-call, while other code uses single get, put and remove calls.
     */
    private Map<String, MyMultiUserChat> userChatList = Collections.synchronizedMap(new HashMap<String, MyMultiUserChat>());

    /**
     * Resolves a room id to a usable chat object in one of three ways. A cached, connected
     * instance is returned as is. A cached but disconnected one is replaced by a new instance on
     * the current connection; if join information was saved, it is restored and the room is
     * rejoined. An uncached room is created only when hasRoom finds it on the server; otherwise
     * null is returned. Network calls run inside the lock, so concurrent callers wait.
     */
    private MyMultiUserChat getMultiUserChat(String imGroupId) {
        synchronized (userChatList) {
            MyMultiUserChat multiUserChat = userChatList.get(imGroupId);
            if (multiUserChat != null) {
                if (multiUserChat.isConnected()) {
                    BDebug.e(TAG, "XmppTool.isContected()---->true " + imGroupId);
                } else {
                    BDebug.e(TAG, "XmppTool.isContected()---->false" + imGroupId);
                    // The saved nickname, password and history settings are read from the old
                    // instance before it is replaced, so the rejoin uses the same settings.
                    MyMultiUserChat.GroupJoinInfo joinInfo = multiUserChat.getGroupJoinInfo();
                    try {
                        multiUserChat = new MyMultiUserChat(IMTool.getConnection(),
                                imGroupId + "@muc." + IMTool.getServiceName());
                        if (joinInfo != null) {
                            multiUserChat.setGroupJoinInfo(joinInfo);
                            multiUserChat.performJoinAction();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If the constructor threw, the variable still holds the old disconnected
                    // instance, which is simply put back.
                    if (multiUserChat != null) {
                        userChatList.put(imGroupId, multiUserChat);
                    }
                }
            } else {
                BDebug.e(TAG, "hasRoom----> " + imGroupId);
                try {
                    // hasRoom queries the server for the room info. An unknown id such as "team9"
                    // returns null here, so callers must handle a missing room.
                    if (hasRoom(imGroupId)) {
                        multiUserChat = new MyMultiUserChat(IMTool.getConnection(),
                                imGroupId + "@muc." + IMTool.getServiceName());
                    } else {
                        Log.i("uexIM", imGroupId + " not find this room ," + "place check service, but there has create it!");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (multiUserChat != null) {
                    userChatList.put(imGroupId, multiUserChat);
                }
            }
            return multiUserChat;
        }
    }

    /**
     * Queries only the first MUC service the server advertises and returns the rooms it hosts.
     * When there is no service, or any call fails, the exception is caught and the result is null.
     * The loop only logs each room JID.
     */
    public Collection<HostedRoom> getAllRooms() {
        Collection<HostedRoom> roomsHosted = null;
        try {
            Collection<String> serviceNames = MyMultiUserChat.getServiceNames(IMTool.getConnection());
            Iterator<String> it = serviceNames.iterator();
            if (it.hasNext()) {
                String muc = it.next();
                roomsHosted = MyMultiUserChat.getHostedRooms(IMTool.getConnection(), muc);
            }

            for (HostedRoom entry : roomsHosted) {
                LogUtils.i(TAG, "room : " + entry.getJid());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return roomsHosted;
    }

    /**
     * Returns nothing and only logs. It takes the first room the user has joined and uses that
     * address for a hosted-rooms query.
     */
    public void getJoinedRooms(String user) {
        try {
            Collection<HostedRoom> roomsHosted = null;
            Iterator<String> rooms = MyMultiUserChat.getJoinedRooms(IMTool.getConnection(), user);
            if (rooms.hasNext()) {
                String muc = rooms.next();
                roomsHosted = MyMultiUserChat.getHostedRooms(IMTool.getConnection(), muc);
            }
            for (HostedRoom entry : roomsHosted) {
                LogUtils.i(TAG, "room : " + entry.getJid());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when the room-info query returns a value without throwing. A room the server does
     * not know usually yields an error reply, which lands in the catch and gives false.
     */
    public boolean hasRoom(String imGroupId) {
        try {
            String groupConnection = imGroupId + "@muc." + IMTool.getServiceName();
            RoomInfo info = MyMultiUserChat.getRoomInfo(IMTool.getConnection(), groupConnection);
            if (info != null)
                return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Runs on a new thread. A room that cannot be resolved reports false. On success the callback
     * fires before the room is dropped from the cache, and a failed destroy keeps the cache entry.
     */
    public void destroyRoom(final String roomName, final String reason, final DefaultJabberCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                MyMultiUserChat multiUserChat = getMultiUserChat(roomName);

                if (multiUserChat == null) {
                    if (callback != null) {
                        callback.jabberDestroyRoomCallback(roomName, false);
                    }
                } else {
                    try {
                        // Destroys the room with the caller's reason; the null argument names no
                        // alternate room for occupants to move to.
                        multiUserChat.destroy(reason, null);
                        if (callback != null) {
                            callback.jabberDestroyRoomCallback(roomName, true);
                        }
                        if (userChatList.get(roomName) != null) {
                            userChatList.remove(roomName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.jabberDestroyRoomCallback(roomName, false);
                        }
                    }
                }
            }
        }).start();
    }


    /**
     * Runs on the caller's thread and blocks during join. If getMultiUserChat finds nothing, an
     * instance is created and cached anyway, and the join itself then decides success. Listeners
     * are attached before joining so that the join's own presence and history are seen. The
     * message listener is added only once per instance, guarded by isAddMessageListener. An
     * already joined room reports success without joining again.
     */
    public void joinRoom(final String nickname, final String roomName, final String psw,
                         final DefaultJabberCallback callback, boolean isFirst, long lastTime) {

        MyMultiUserChat multiUserChat = getMultiUserChat(roomName);

        if (multiUserChat == null) {
            try {
                multiUserChat = new MyMultiUserChat(IMTool.getConnection(),
                        roomName + "@muc." + IMTool.getServiceName());
                if (multiUserChat != null) {
                    userChatList.put(roomName, multiUserChat);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (multiUserChat == null) {
            if (callback != null) {
                callback.jabberJoinRoomCallback(roomName, false);
            }
        } else {
            try {
                if (!multiUserChat.isAddMessageListener()) {
                    Log.i("uexIM_join", "AddMeesageListener : " + roomName);
                    multiUserChat.addMessageListener(new PacketListener() {

                        @Override
                        public void processPacket(Packet packet) {
                            processGroupPacket(packet);
                        }
                    });
                }

                // These status, rejection and subject listeners are shared fields, so every room
                // reports to the same handlers.
                multiUserChat.addParticipantStatusListener(participantStatusListener);
                multiUserChat.addUserStatusListener(userStatusListener);
                multiUserChat
                        .addInvitationRejectionListener(invitationRejectListener);
                multiUserChat.addSubjectUpdatedListener(subjectListener);

                // Watches room presences. A presence carrying a destroy element removes the room:
                // the group callback is told, and the cached instance is dropped and cleared. A
                // presence for this user's nickname with affiliation "none" clears the cached
                // instance, since the user is no longer affiliated. Exceptions are only logged,
                // for example a presence without the muc#user extension or a from address without
                // "/".
                final PacketListener presencePacketListener = new PacketListener() {
                    @Override
                    public void processPacket(Packet packet) {
                        try {
                            Presence presence = (Presence) packet;
                            String participant = presence.getFrom();


                            MUCUser mucUser = (MUCUser) packet.getExtension(
                                    "x", "http://jabber.org/protocol/muc#user");

                            if (participant != null
                                    && mucUser.getDestroy() != null) {
                                String roomName = participant.split("@")[0];
                                if (mGroupCallback != null) {
                                    mGroupCallback.onDeleteChatGroup(roomName);
                                }
                                MyMultiUserChat myMultiUserChat = userChatList.get(roomName);
                                if (myMultiUserChat != null) {
                                    userChatList.remove(roomName);
                                    myMultiUserChat.clear();
                                }
                            } else if (participant != null &&
                                    mucUser.getItem() != null) {
                                String nick = participant.split("/")[1];
                                if (nick.equals(nickname)) {
                                    MUCUser.Item item = mucUser.getItem();
                                    String aff = item.getAffiliation();
                                    if ("none".equals(aff)) {
                                        // Uses the captured method parameter roomName, not a name
                                        // taken from the packet.
                                        MyMultiUserChat myMultiUserChat = userChatList.get(roomName);
                                        if (myMultiUserChat != null) {
                                            userChatList.remove(roomName);
                                            myMultiUserChat.clear();
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, "error:" + e.toString());
                        }

                    }
                };
                multiUserChat.addParticipantListener(presencePacketListener);
                if (!multiUserChat.isJoined()) {

                    // With a lastTime of 5000, history is requested from 5001 ms, which excludes
                    // the last message already stored. With 0, only the latest stanza is replayed.
                    DiscussionHistory history = new DiscussionHistory();
                    if (lastTime != 0) {
                        history.setSince(new Date(lastTime + 1));
                    } else {
                        history.setMaxStanzas(1);
                    }
                    multiUserChat.join(nickname, psw, history, SmackConfiguration.getPacketReplyTimeout());

                    try {
                        // An owner drops the presence listener. An owner is matched when the local
                        // part of its JID equals the nickname, which works only when the nickname
                        // is the user's IM id. Failure to read the owners is logged and does not
                        // affect the join result.
                        Collection<Affiliate> affiliates = multiUserChat.getOwners();
                        for (Affiliate affiliate : affiliates) {
                            String jid = affiliate.getJid();
                            String imId = jid.split("@")[0];
                            if (nickname.equals(imId)) {
                                multiUserChat.removeParticipantListener(presencePacketListener);
                            }
                        }
                    } catch (Exception e) {
                        Log.i("dyj-->Jabber", "get owner error:" + e.toString());
                    }

                }
                if (callback != null) {
                    callback.jabberJoinRoomCallback(roomName, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.jabberJoinRoomCallback(roomName, false);
                }
            }
        }
    }

    /**
     * Receives every message from joined rooms through the listener added in joinRoom. Type 8, the
     * value changeGroupRoomName broadcasts, is passed to the group callback as a rename with
     * receiver, new name and sender. Every other parsed message goes to jabberReceiveMUCMessage,
     * and a null parse result is dropped.
     */
    private void processGroupPacket(Packet packet) {
        LogUtils.i(TAG, "processGroupPacket -->" + packet.toXML());
        Message message = (Message) packet;
        GroupMsg msgBean = MessageFactory.parseGroupMsg(message);
        if (msgBean != null) {
            // If there is no group callback, a type-8 message falls through to jabberCallback like
            // an ordinary room message.
            if (8 == msgBean.getType() && mGroupCallback != null) {
                mGroupCallback.onChangeGroupRoomName(msgBean.getReceiver(),
                        msgBean.getRoomName(), msgBean.getSender());
            } else if (jabberCallback != null) {
                jabberCallback.jabberReceiveMUCMessage(msgBean);
            }
        }
    }

    /**
     * Runs on a new thread. For a joined room it first revokes the user's own membership
     * (imId@SERVER_NAME), then leaves the room; the room is dropped from the cache only after both
     * steps succeed. An XMPPException reports false and keeps the cache entry. A room that is
     * cached but not joined is cleared, removed and reported as false.
     */
    public void leaveRoom(final String roomName, final String imId, final DefaultJabberCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                MyMultiUserChat multiUserChat = getMultiUserChat(roomName);

                if (multiUserChat == null) {
                    if (callback != null) {
                        callback.jabberLeaveRoomCallback(roomName, false);
                    }
                } else {
                    if (multiUserChat.isJoined()) {
                        try {
                            multiUserChat.revokeMembership(imId + "@" +
                                    IMConfig.SERVER_NAME, "leaveRoom");
                            multiUserChat.leave();
                            if (callback != null) {
                                callback.jabberLeaveRoomCallback(roomName, true);
                            }
                            if (userChatList.get(roomName) != null) {
                                userChatList.remove(roomName);
                            }
                        } catch (XMPPException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.jabberLeaveRoomCallback(roomName, false);
                            }
                        }
                    } else {
                        multiUserChat.clear();
                        if (userChatList.get(roomName) != null) {
                            userChatList.remove(roomName);
                        }
                        if (callback != null) {
                            callback.jabberLeaveRoomCallback(roomName, false);
                        }
                    }
                }
            }
        }).start();


    }

    /**
     * Fire-and-forget: no callback. A room that cannot be resolved, or is not joined, causes the
     * message to be skipped without any signal, and send errors are only logged.
     */
    public void sendRoomMsg(final String roomName, final String msg) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                MyMultiUserChat multiUserChat = getMultiUserChat(roomName);

                if (multiUserChat == null) {
                    return;
                } else {
                    try {
                        if (multiUserChat.isJoined()) {
                            multiUserChat.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();

    }

    /**
     * Runs on a new thread. The membership grant and the invitations are sent only when callback
     * is non-null, and no callback method is invoked here. A failed membership grant is logged,
     * and the invitations still go out one by one. The shared rejection listener is added after
     * the invitations are sent.
     */
    public void invite(
            final List<String> userJid,
            final String reason,
            final String roomName,
            final DefaultJabberCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                MyMultiUserChat multiUserChat = getMultiUserChat(roomName);

                if (multiUserChat == null) {
                } else {
                    if (callback != null) {
                        try {
                            multiUserChat.grantMembership(userJid);

                        } catch (XMPPException e) {
                            e.printStackTrace();
                        }
                        for (int i = 0; i < userJid.size(); i++) {
                            multiUserChat.invite(userJid.get(i), reason);
                        }
                        multiUserChat
                                .addInvitationRejectionListener(invitationRejectListener);
                    }
                }
            }
        }).start();


    }

    /**
     * Shared across rooms; it only logs declined invitations and does not forward them to any
     * callback.
     */
    InvitationRejectionListener invitationRejectListener = new InvitationRejectionListener() {

        @Override
        public void invitationDeclined(String invitee, String reason) {
            Log.i("djf-Jabber", "InvitationRejectionListener->invitationDeclined->"
                    + invitee + "," + reason);
        }
    };

    /**
     * Sends the decline on a new thread without reporting back. The room address uses the
     * connection's service name, while the inviter address uses the configured SERVER_NAME.
     */
    public void declineInvitation(final String roomName, final String inviter, final String reason) {

        new Thread(new Runnable() {

            @Override
            public void run() {
                String groupName = roomName + "@muc." + IMTool.getServiceName();
                String imId = inviter + "@" + IMConfig.SERVER_NAME;
                MyMultiUserChat.decline(IMTool.
                        getConnection(), groupName, imId, reason);
            }
        }).start();
    }

    /**
     * Kicks by room nickname, then revokes membership using that same nickname as the local part
     * of the JID. Both steps therefore assume the nickname equals the user's IM id. The callback
     * is told once: success when both steps are done.
     */
    public void kick(final String nickname, final String reason, final String roomName,
                     final DefaultJabberCallback callback) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                MyMultiUserChat multiUserChat = getMultiUserChat(roomName);

                if (multiUserChat == null) {
                    if (callback != null) {
                        callback.jabberKickCallback(roomName, false);
                    }
                } else {
                    try {
                        // If the kick throws, membership is not revoked and the callback gets
                        // false. If the kick succeeds but the revoke throws, the user is already
                        // out of the room, yet false is still reported.
                        multiUserChat.kickParticipant(nickname, reason);
                        multiUserChat.revokeMembership(nickname + "@" +
                                        IMConfig.SERVER_NAME,
                                reason);
                        if (callback != null) {
                            callback.jabberKickCallback(roomName, true);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.jabberKickCallback(roomName, false);
                        }
                    }
                }
            }
        }).start();

    }

    /**
     * Smack calls this for each incoming offer. The offer is only stored, not answered, so the app
     * must call receiveFile or refuseAcceptFile later; a newer offer replaces an unanswered one.
     */
    @Override
    public void fileTransferRequest(FileTransferRequest request) {
        String sender = request.getRequestor();
        String filename = "";
        // A file name may be a JSON object whose "content" field holds the display name. A name
        // that is not JSON is kept as is.
        try {
            JSONObject object = new JSONObject(request.getFileName());
            filename = object.getString("content");
        } catch (JSONException e) {
            filename = request.getFileName();
        }
        this.request = request;

    }

    /**
     * Accepts the stored offer and blocks while it polls every 500 ms until the transfer is done
     * or reports an error. Success requires status complete and progress 1.0. The callback gets
     * the requestor's local part and the raw offered file name, not the JSON-decoded one. Nothing
     * happens when no offer is held, and the offer is not cleared afterwards.
     */
    public void receiveFile(File file, JabberCallback callback) {
        if(request != null) {
            IncomingFileTransfer infiletransfer = request.accept();
            try {
                infiletransfer.recieveFile(file);

                while (!infiletransfer.isDone()
                        && infiletransfer.getStatus() != FileTransfer.Status.error) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (infiletransfer.getStatus() == FileTransfer.Status.complete
                        && infiletransfer.getProgress() == 1.0) {
                    if (callback != null) {
                        callback.onReceiveFileFinished(request.getRequestor()
                                        .split("@")[0], request.getFileName(),
                                true);
                    }
                } else {
                    if (callback != null) {
                        callback.onReceiveFileFinished(request.getRequestor()
                                        .split("@")[0], request.getFileName(),
                                false);
                    }
                }

            } catch (Exception e) {
                if (callback != null) {
                    callback.onReceiveFileFinished(request.getRequestor()
                                    .split("@")[0], request.getFileName(),
                            false);
                }
                e.printStackTrace();
            }
        }

    }

    /**
     * Rejects the stored offer if one exists; the field keeps pointing to it afterwards.
     */
    public void refuseAcceptFile() {
        if(request != null) {
            request.reject();
        }

    }

    /**
     * The connection is closed, and onLogoutCallback called, only when a callback is passed.
     */
    public void logout(ChatService.ChatServiceInfoCallback callback, boolean isOnline) {
        if (callback != null) {
            IMTool.closeConnection();
            callback.onLogoutCallback();
        }

    }

    /**
     * Shared by login for the lifetime of the connection. Reconnection events are only logged. An
     * error close whose message is exactly "stream:error (conflict)" means another session with
     * the same resource took over; that reports onOffLine(true) followed by onConflictOffline.
     * Other error closes report onOffLine(false), and a normal close reports onOffLine(true).
     */
    ConnectionListener connectionListener = new ConnectionListener() {

        @Override
        public void reconnectionSuccessful() {
        }

        @Override
        public void reconnectionFailed(Exception e) {
            BDebug.e(TAG, "reconnectionFailed()---->");
        }

        @Override
        public void reconnectingIn(int seconds) {
            BDebug.e(TAG, "reconnectingIn()---->");

        }

        @Override
        public void connectionClosedOnError(Exception e) {
            BDebug.e(TAG, "connectionClosedOnError()---->");
            if (jabberCallback != null) {
                if ("stream:error (conflict)".equals(e.getMessage())) {
                    jabberCallback.onOffLine(true);
                    jabberCallback.onConflictOffline();
                } else {
                    jabberCallback.onOffLine(false);
                }
            }
        }

        @Override
        public void connectionClosed() {
            BDebug.e(TAG, "connectionClosed()---->");
            if (jabberCallback != null) {
                jabberCallback.onOffLine(true);
            }
        }
    };

    /**
     * Called only from login after authentication; it replaces any callback from an earlier login.
     */
    private void setCallback(DefaultJabberCallback jabberCallback) {
        this.jabberCallback = jabberCallback;
    }

    /**
     * Gives every JabberCallback method an empty body, so subclasses override only the events they
     * need. The same object also serves as a Smack packet listener, whose processPacket does
     * nothing here, and as the invitation listener login passes to MyMultiUserChat.
     */
    public abstract static class DefaultJabberCallback implements JabberCallback, PacketListener, InvitationListener {

        public void onLoginCallback(boolean isOk) {
        }

        public void onOffLine(boolean isConflict) {
        }

        public void onConflictOffline() {
        }

        public void jabberRoomCreationCallback(String roomName, boolean isOk) {
        }

        public void jabberJoinRoomCallback(String roomName, boolean isOk) {
        }

        public void jabberLeaveRoomCallback(String roomName, boolean isOk) {
        }

        @Override
        public void jabberDestroyRoomCallback(String roomName, boolean isOk) {
        }

        @Override
        public void jabberKickCallback(String roomName, boolean isOk) {
        }

        public void onSendFileFinished(boolean isOK) {
        }

        public void onReceiveFileFinished(String user, String filename,
                                          boolean isOK) {
        }

        @Override
        public void jabberKickedCallback(String jid, String actor, String reason) {
        }

        @Override
        public void jabberReceiveMUCMessage(GroupMsg msgBean) {
        }

        @Override
        public void onReceiveMessage(ChatMsg chatMsg, String to) {
        }

        public void processPacket(Packet packet) {
        }

        @Override
        public void invitationReceived(Connection conn, String room, String inviter, String reason, String password, Message message) {
            LogUtils.i("Jabber", "invitationReceived->" + room + "," + inviter + "," + reason);
            if (TextUtils.isEmpty(room) || TextUtils.isEmpty(inviter)) {

            } else {
                String[] roomArray = room.split("@");
                String[] inviterArray = inviter.split("@");
                String groupName = roomArray[0];
                String imId = inviterArray[0];
                jabberReceiveInviteCallback(groupName, imId, reason);
            }
        }

        @Override
        public void jabberReceiveInviteCallback(String roomName, String inviter,
                                                String reason) {

        }

        public void jabberRefuseInviteCallback(String roomName, String userJid,
                                               String reason) {

        }

        public void noRoom(String roomName) {

        }

        public void jabberRosterStatus(RosterEntry rosterEntry) {

        }


    }

    /**
     * The event contract the host app implements, normally by extending DefaultJabberCallback.
     * Success flags report the outcome of the asynchronous room and file operations in this class.
     */
    public static interface JabberCallback {
        void onLoginCallback(boolean isOk);

        void onOffLine(boolean isConflict);

        void onConflictOffline();

        void onReceiveFileFinished(String user, String filename, boolean isOK);

        void onSendFileFinished(boolean isOK);

        void onReceiveMessage(ChatMsg msgBean, String to);

        void jabberRoomCreationCallback(String roomName, boolean isOk);

        void jabberDestroyRoomCallback(String roomName, boolean isOk);

        void jabberKickedCallback(String roomName, String actor, String reason);

        void jabberJoinRoomCallback(String roomName, boolean isOk);

        void jabberReceiveInviteCallback(String roomName, String inviter,
                                         String reason);

        void jabberReceiveMUCMessage(GroupMsg msgBean);

        void jabberRefuseInviteCallback(String roomName, String userJid,
                                        String reason);

        void jabberLeaveRoomCallback(String roomName, boolean isOk);

        void jabberKickCallback(String roomName, boolean isOk);

        void jabberRosterStatus(RosterEntry rosterEntry);
    }

    /**
     * Returns false when the room cannot be resolved or the server rejects the change; otherwise
     * true after the subject request completes.
     */
    public boolean changeSubject(String imGroupId, String subject) {
        MyMultiUserChat muc = getMultiUserChat(imGroupId);
        if (muc == null) {
            return false;
        }
        try {
            muc.changeSubject(subject);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Returns "" when the room cannot be resolved or reading fails; otherwise the subject cached
     * by the room object.
     */
    public String getSubject(String imGroupId) {
        MyMultiUserChat muc = getMultiUserChat(imGroupId);
        if (muc == null) {
            return "";
        }
        String result = "";
        try {
            result = muc.getSubject();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Maps a target role onto one room action on the occupant nickname imId. "moderator" grants
     * moderator. "participant" revokes moderator. "visitor" revokes voice. "none" kicks. Any other
     * role does nothing and still returns true. The return value is false only when the room is
     * missing or the action throws.
     */
    public boolean changeGroupOccupantRole(String imGroupId, String imId, String role, String reason) {
        MyMultiUserChat muc = getMultiUserChat(imGroupId);
        if (muc == null) {
            return false;
        }
        try {
            if ("moderator".equals(role)) {
                muc.grantModerator(imId, reason);
            } else if ("participant".equals(role)) {
                muc.revokeModerator(imId, reason);
            } else if ("visitor".equals(role)) {
                muc.revokeVoice(imId, reason);
            } else if ("none".equals(role)) {
                muc.kickParticipant(imId, reason);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Maps a target affiliation onto one admin action on imId@SERVER_NAME. "outcast" bans, "none"
     * revokes membership, and "member", "admin" and "owner" grant that affiliation. An unknown
     * value does nothing and returns true. Missing rooms and server errors return false.
     */
    public boolean changeGroupOccupantAffiliation(String imGroupId, String imId,
                                                  String affiliation, String reason) {
        MyMultiUserChat muc = getMultiUserChat(imGroupId);
        if (muc == null) {
            return false;
        }
        try {
            if ("outcast".equals(affiliation)) {
                muc.banUser(imId + "@" + IMConfig.SERVER_NAME, reason);
            } else if ("none".equals(affiliation)) {
                muc.revokeMembership(imId + "@" + IMConfig.SERVER_NAME, reason);
            } else if ("member".equals(affiliation)) {
                muc.grantMembership(imId + "@" + IMConfig.SERVER_NAME, reason);
            } else if ("admin".equals(affiliation)) {
                muc.grantAdmin(imId + "@" + IMConfig.SERVER_NAME, reason);
            } else if ("owner".equals(affiliation)) {
                muc.grantOwnership(imId + "@" + IMConfig.SERVER_NAME, reason);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Renames a room in two steps. First the configuration form is copied with its defaults, only
     * the room name is changed, and the form is submitted. Then a JSON body such as
     * {"msgType":8,"groupName":"New"} is sent to the room, which processGroupPacket on each member
     * routes as a rename. A failure in either step returns false, but the configuration change is
     * not undone if the broadcast fails.
     */
    public boolean changeGroupRoomName(String imGroupId, String roomName) {
        MyMultiUserChat muc = getMultiUserChat(imGroupId);
        if (muc == null) {
            return false;
        }
        try {
            Form form = muc.getConfigurationForm();
            Form submitForm = form.createAnswerForm();
            for (Iterator<FormField> fields = form.getFields(); fields.hasNext();) {
                FormField field = fields.next();
                if (!FormField.TYPE_HIDDEN.equals(field.getType()) && field.getVariable() != null) {
                    submitForm.setDefaultAnswer(field.getVariable());
                }
            }
            submitForm.setAnswer("muc#roomconfig_roomname", roomName);
            muc.sendConfigurationForm(submitForm);

            // msgType 8 tells the other members that the room name changed
            JSONObject msgBody = new JSONObject();
            // A JSON error here is only logged; the message is still sent with whatever fields
            // were stored.
            try {
                msgBody.put("msgType", 8);
                msgBody.put("groupName", roomName);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            muc.sendMessage(msgBody.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Changes this user's nickname in the room; false if the room is missing or the server
     * refuses.
     */
    public boolean changeNickName(String imGroupId, String nickName) {
        MyMultiUserChat muc = getMultiUserChat(imGroupId);
        if (muc == null) {
            return false;
        }
        try {
            muc.changeNickname(nickName);
        } catch (Exception exception) {
            exception.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Sends a groupchat message with the caller's msgId on a new thread and waits for the room to
     * reflect the message back with the same ID. A reflected copy without an error reports true. A
     * timeout, an error reply, an unjoined or missing room, or an exception reports false through
     * onSendFileFinished.
     */
    public void sendRoomMsg(final String roomName, final String msgId, final String content,
                            final String userName, final DefaultJabberCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyMultiUserChat multiUserChat = getMultiUserChat(roomName);

                if (multiUserChat == null) {
                    if (callback != null) {
                        callback.onSendFileFinished(false);
                    }
                } else {
                    try {
                        if (!multiUserChat.isJoined()) {
                            if (callback != null) {
                                callback.onSendFileFinished(false);
                            }
                        } else {
                            Message message = new Message();

                            message.setPacketID(msgId);
                            // Addressed to the room's bare JID, so the room relays it to all
                            // occupants, including the sender.
                            message.setTo(multiUserChat.getRoom());
                            message.setBody(content);
                            message.setType(Message.Type.groupchat);
                            PacketFilter responseFilter = new PacketIDFilter(
                                    message.getPacketID());

                            PacketCollector response = IMTool.getConnection()
                                    .createPacketCollector(responseFilter);

                            multiUserChat.sendMessage(message);

                            Message answer = (Message) response
                                    .nextResult(SmackConfiguration.getPacketReplyTimeout());
                            response.cancel();

                            if (answer == null) {
                                if (callback != null) {
                                    callback.onSendFileFinished(false);
                                }
                            } else if (answer.getError() != null) {
                                if (callback != null) {
                                    callback.onSendFileFinished(false);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onSendFileFinished(true);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (callback != null) {
                            callback.onSendFileFinished(false);
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Replaces the group listener used by the room handlers. Setting null silences the handlers
     * that check for it, while left and joined call it without checking.
     */
    public void setGroupCallback(EUExIM.ChatGroupChangeListener groupCallback) {
        this.mGroupCallback = groupCallback;
    }

    /**
     * The callback always fires. If a list request throws, it receives whatever fields were filled
     * before the failure; for a room that is not found, only the group name.
     */
    public void getGroupInfo(final String roomName) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MyMultiUserChat multiUserChat = getMultiUserChat(roomName);
                GroupInfoBean groupInfo = new GroupInfoBean();
                groupInfo.setGroupName(roomName);
                if (multiUserChat != null) {
                    // Subject is read before the try, so it is filled even when the list queries
                    // below fail.
                    groupInfo.setSubject(multiUserChat.getSubject());
                    try {
                        multiUserChat.getAdmins();
                        multiUserChat.getModerators();
                        // Owners are filled first, then members and then participants. An
                        // exception partway leaves the remaining lists unset in the bean sent to
                        // the callback.
                        groupInfo.setOwner(multiUserChat.getOwners());
                        groupInfo.setMembers(multiUserChat.getMembers());
                        groupInfo.setParticipant(multiUserChat.getParticipants());
                    } catch (XMPPException e) {
                        e.printStackTrace();
                    }
                }
                if (mGroupCallback != null) {
                    mGroupCallback.groupInfo(groupInfo);
                }
            }
        }).start();
    }

    /**
     * Shared across all joined rooms for events about this user. Only kicked acts; every other
     * event is just logged.
     */
    UserStatusListener userStatusListener = new UserStatusListener() {

        @Override
        public void voiceRevoked() {
            Log.i("djf-Jabber", "addUserStatusListener->voiceRevoked->");
        }

        @Override
        public void voiceGranted() {
            Log.i("djf-Jabber", "addUserStatusListener->voiceGranted->");
        }

        @Override
        public void ownershipRevoked() {
            Log.i("djf-Jabber", "addUserStatusListener->ownershipRevoked->");
        }

        @Override
        public void ownershipGranted() {
            Log.i("djf-Jabber", "addUserStatusListener->ownershipGranted->");
        }

        @Override
        public void moderatorRevoked() {
            Log.i("djf-Jabber", "addUserStatusListener->moderatorRevoked->");
        }

        @Override
        public void moderatorGranted() {
            Log.i("djf-Jabber", "addUserStatusListener->moderatorGranted->");
        }

        @Override
        public void membershipRevoked() {
            Log.i("djf-Jabber", "addUserStatusListener->membershipRevoked->");
        }

        @Override
        public void membershipGranted() {
            Log.i("djf-Jabber", "addUserStatusListener->membershipGranted->");
        }

        @Override
        public void kicked(String roomName, String actor, String reason) {

            String participantId = null;
            if (mGroupCallback != null) {
                int index = roomName.lastIndexOf(IMTool.getServiceName() + "/");
                int start = index + IMTool.getServiceName().length() + 1;
                participantId = roomName.substring(start);
                mGroupCallback.kicked(roomName.split("@")[0], actor.split("@")[0],
                        participantId, reason);
            }

            // If the kicked nickname matches the logged-in user's stored IM id, the room is
            // dropped from the cache and cleared. participantId is set only inside the callback
            // branch, so without a group callback this cleanup never matches.
            ChaterInfoDao dao = null;
            try {
                // Needs the plugin instance and its browser view for a context; a failure is
                // caught and skips the cleanup.
                dao = new ChaterInfoDao(EUExIM.mInstance.mBrwView.getContext());
                ChaterInfo info = dao.getChaterInfo();
                if (info != null) {
                    String imId = info.getImid();
                    if (!TextUtils.isEmpty(imId)) {
                        if (imId.equals(participantId)) {
                            MyMultiUserChat multiUserChat = userChatList.get(roomName.split("@")[0]);
                            if (multiUserChat != null) {
                                userChatList.remove(roomName.split("@")[0]);
                                multiUserChat.clear();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            LogUtils.i("djf-Jabber", "addUserStatusListener->kicked->" + actor + "," + reason);
        }

        @Override
        public void banned(String actor, String reason) {
            Log.i("djf-Jabber", "addUserStatusListener->banned->" + actor + "," + reason);
        }

        @Override
        public void adminRevoked() {
            Log.i("djf-Jabber", "addUserStatusListener->adminRevoked->");
        }

        @Override
        public void adminGranted() {
            Log.i("djf-Jabber", "addUserStatusListener->adminGranted->");
        }
    };

    /**
     * Shared across all joined rooms for events about other occupants. left and joined send a
     * ParticipantStatusBean to the group callback; kicked reports the kick; the rest only log.
     */
    ParticipantStatusListener participantStatusListener = new ParticipantStatusListener() {

        @Override
        public void voiceRevoked(String participant) {
            Log.i("djf-Jabber", "addParticipantStatusListener->voiceRevoked->" + participant);
        }

        @Override
        public void voiceGranted(String participant) {
            Log.i("djf-Jabber", "addParticipantStatusListener->voiceGranted->" + participant);
        }

        @Override
        public void ownershipRevoked(String participant) {
            Log.i("djf-Jabber", "addParticipantStatusListener->ownershipRevoked->" + participant);
        }

        @Override
        public void ownershipGranted(String participant) {
            Log.i("djf-Jabber", "addParticipantStatusListener->ownershipGranted->" + participant);

        }

        @Override
        public void nicknameChanged(String participant, String newNickname) {
            Log.i("djf-Jabber", "addParticipantStatusListener->nicknameChanged->" + participant);

        }

        @Override
        public void moderatorRevoked(String participant) {
            Log.i("djf-Jabber", "addParticipantStatusListener->moderatorRevoked->" + participant);

        }

        @Override
        public void moderatorGranted(String participant) {
            Log.i("djf-Jabber", "addParticipantStatusListener->moderatorGranted->" + participant);

        }

        @Override
        public void membershipRevoked(String participant) {
            Log.i("djf-Jabber", "addParticipantStatusListener->membershipRevoked->" + participant);

        }

        @Override
        public void membershipGranted(String participant) {
            Log.i("djf-Jabber", "addParticipantStatusListener->membershipGranted->" + participant);

        }

        // participant is passed through as the bean's group name. The status "unavailable" marks
        // the departure.
        @Override
        public void left(String participant, String participantId,
                         String affiliation, String nickName, String role) {
            Log.i("djf-Jabber", "addParticipantStatusListener->left->" + participant);
            ParticipantStatusBean statusBean = new ParticipantStatusBean();
            statusBean.setGroupName(participant);
            statusBean.setAffiliation(affiliation);
            statusBean.setParticipantId(participantId);
            statusBean.setNick(nickName);
            statusBean.setRole(role);
            statusBean.setStatus("unavailable");
            mGroupCallback.cbRosterStatus(statusBean);
        }

        @Override
        public void kicked(String participant, String actor, String reason) {
            if (mGroupCallback != null) {
                int index = participant.lastIndexOf(IMTool.getServiceName() + "/");
                int start = index + IMTool.getServiceName().length() + 1;
                String participantId = participant.substring(start);
                mGroupCallback.kicked(participant.split("@")[0], actor.split("@")[0],
                        participantId, reason);
            }
            Log.i("djf-Jabber", "addParticipantStatusListener->kicked->" + participant);
        }

        @Override
        public void joined(String participant, String participantId,
                           String affiliation, String nickName, String role) {
            Log.i("djf-Jabber", "addParticipantStatusListener->joined->" + participant);
            ParticipantStatusBean statusBean = new ParticipantStatusBean();
            statusBean.setGroupName(participant);
            statusBean.setAffiliation(affiliation);
            statusBean.setParticipantId(participantId);
            statusBean.setNick(nickName);
            statusBean.setRole(role);
            statusBean.setStatus("available");
            mGroupCallback.cbRosterStatus(statusBean);
            // An occupant who joins with no affiliation is promoted to member, using the nickname
            // as the IM id. This needs admin rights in the room; without them
            // changeGroupOccupantAffiliation just returns false, and no error is shown.
            if ("none".equals(affiliation)) {
                changeGroupOccupantAffiliation(participant.split("@")[0],
                        nickName, "member", "join");
            }
        }

        @Override
        public void banned(String participant, String actor, String reason) {
            Log.i("djf-Jabber", "addParticipantStatusListener->banned->" + participant);

        }

        @Override
        public void adminRevoked(String participant) {
            Log.i("djf-Jabber", "addParticipantStatusListener->adminRevoked->" + participant);

        }

        @Override
        public void adminGranted(String participant) {
            Log.i("djf-Jabber", "addParticipantStatusListener->adminGranted->" + participant);

        }
    };

    /**
     * Subject changes are logged and not forwarded.
     */
    SubjectUpdatedListener subjectListener = new SubjectUpdatedListener() {

        @Override
        public void subjectUpdated(String subject, String from) {
            Log.i("djf-Jabber", "SubjectUpdatedListener->subjectUpdated->" + subject + "," + from);
        }
    };

    /**
     * For each newly added contact whose subscription type is "from" (the other user receives this
     * user's presence, but not the reverse), the entry goes to jabberRosterStatus, typically to
     * prompt a request back. Any exception stops the loop, and the rest of the batch is skipped.
     */
    @Override
    public void entriesAdded(Collection<String> addresses) {
        try {
            Iterator<String> iterator = addresses.iterator();
            while (iterator.hasNext()) {
                String userJid = iterator.next();
                RosterEntry rosterEntry = IMTool.getConnection().getRoster().getEntry(userJid);

                RosterPacket.ItemType type = rosterEntry.getType();
                if (type == RosterPacket.ItemType.from) {
                    jabberCallback.jabberRosterStatus(rosterEntry);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An entry whose subscription has fallen to "none" with no pending status is removed from the
     * roster. That is the state once both sides have unsubscribed. Entries with "both", "to" or
     * "from" are kept.
     */
    @Override
    public void entriesUpdated(Collection<String> addresses) {
        try {
            Iterator<String> iterator = addresses.iterator();
            while (iterator.hasNext()) {
                String userJid = iterator.next();
                RosterEntry rosterEntry = IMTool.getConnection().getRoster().getEntry(userJid);
                RosterPacket.ItemType type = rosterEntry.getType();
                if (type != RosterPacket.ItemType.both) {
                    if (type == RosterPacket.ItemType.none) {
                        if (rosterEntry.getStatus() == null) {
                            removeUser(userJid);
                        }
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletions and presence changes are only logged; no callback receives them.
     */
    @Override
    public void entriesDeleted(Collection<String> addresses) {
        Log.i("Jabber", "entriesDeleted addresses : " + addresses.toString());
    }

    @Override
    public void presenceChanged(Presence presence) {
        Log.i("Jabber", "presenceChanged addresses : " + presence.toXML());
    }

    /**
     * Adds a deny rule for <roomOrFriend>@<service> to the fixed block list and makes that list
     * active. An existing list is scanned. A matching name (case-insensitive) has its old item
     * replaced at the same order, and a new name is ordered one above the highest order seen, with
     * 100 as the base. Items with no value are removed. If the list does not exist, it is created
     * with a single item at order 100. Returns false on an XMPPException.
     */
    public boolean addToPrivacyList(String roomOrFriend) {
        try {
            PrivacyListManager plm = PrivacyListManager.getInstanceFor(IMTool.getConnection());
            if (plm == null) {
                return false;
            }

            boolean hasList = false;
            PrivacyList[] lists = plm.getPrivacyLists();
            if (lists.length != 0) {
                for (PrivacyList plist : lists) {
                    // Matching uses toString on each list, so it relies on PrivacyList printing
                    // its own name.
                    if (plist.toString().equals("appcanPrivacy")) {
                        hasList = true;
                        break;
                    }
                }
            }

            if (lists.length != 0 && hasList) {
                PrivacyList plist = plm.getPrivacyList("appcanPrivacy");
                if (plist != null) {
                    String ser = "@" + IMTool.getServiceName();
                    int order = 100;
                    boolean hasThisName = false;
                    List<PrivacyItem> privacyItems = plist.getItems();
                    for (PrivacyItem item : privacyItems) {
                        if (item.getValue() != null) {
                            String name = item.getValue().substring(0, item.getValue().indexOf(ser));
                            // Example: with items at orders 100 and 101 and neither matching, a
                            // new name gets 102. Re-adding the name held at 101 replaces that item
                            // and keeps order 101.
                            if (item.getOrder() > order) {
                                order = item.getOrder();
                            }
                            if (name.equalsIgnoreCase(roomOrFriend)) {
                                privacyItems.remove(item);
                                hasThisName = true;
                                order = item.getOrder();
                                break;
                            }
                        } else {
                            item.setFilterMessage(true);
                            item.setFilterPresence_out(false);
                            item.setFilterPresence_in(false);
                            privacyItems.remove(item);
                        }
                    }
                    if (!hasThisName) {
                        order++;
                    }
                    // A jid-type rule with allow=false denies the JID; filtering messages only
                    // blocks that JID's messages while still passing its presence.
                    PrivacyItem item = new PrivacyItem("jid", false, order);
                    item.setValue(roomOrFriend + "@" + IMTool.getServiceName());
                    item.setFilterMessage(true);
                    privacyItems.add(item);
                    plm.updatePrivacyList("appcanPrivacy", privacyItems);
                    plm.setActiveListName("appcanPrivacy");
                }
                return true;
            } else {
                List<PrivacyItem> list = new ArrayList<PrivacyItem>();
                PrivacyItem item = new PrivacyItem("jid", false, 100);
                item.setValue(roomOrFriend + "@" + IMTool.getServiceName());
                list.add(item);
                item.setFilterMessage(true);
                plm.updatePrivacyList("appcanPrivacy", list);
                plm.setActiveListName("appcanPrivacy");
            }
            return true;
        } catch (XMPPException ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Removes the first item whose name matches roomOrFriend, case-insensitive. If the list ends
     * up empty, the whole list is deactivated and deleted; otherwise the shortened list is
     * uploaded. Returns true whenever the manager exists and nothing throws, whether or not the
     * name was present.
     */
    public boolean deleteFromPrivacyList(String roomOrFriend) {
        boolean result = false;
        try {
            PrivacyListManager plm = PrivacyListManager.getInstanceFor(IMTool.getConnection());
            if (plm != null) {
                PrivacyList plist = plm.getPrivacyList("appcanPrivacy");
                if (plist != null) {
                    String ser = "@" + IMTool.getServiceName();
                    List<PrivacyItem> privacyItems = plist.getItems();
                    for (PrivacyItem item : privacyItems) {
                        if (item.getValue() != null) {
                            String name = item.getValue().substring(0, item.getValue().indexOf(ser));
                            if (name.equalsIgnoreCase(roomOrFriend)) {
                                privacyItems.remove(item);
                                break;
                            }
                        }
                    }
                    if (privacyItems.size() < 1) {
                        deletePrivacyList("appcanPrivacy");
                    } else {
                        plm.updatePrivacyList("appcanPrivacy", privacyItems);
                    }

                }
                result = true;
            }
        } catch (XMPPException ex) {
            ex.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the names on the fixed block list, each with "@<service>" stripped. The result is
     * empty when there is no manager or the server returns an XMPP error.
     */
    public List<String> getPrivacyList() {
        List<String> result = new ArrayList<String>();
        try {
            PrivacyListManager plm = PrivacyListManager.getInstanceFor(IMTool.getConnection());
            if (plm == null) {
                Log.i("Jabber", "privacyManager null");
                return result;
            }
            String ser = "@" + IMTool.getServiceName();
            PrivacyList plist = plm.getPrivacyList("appcanPrivacy");
            if (plist != null) {
                List<PrivacyItem> privacyItems = plist.getItems();
                for (PrivacyItem item : privacyItems) {
                    if (item.getValue() != null) {
                        String name = item.getValue().substring(0, item.getValue().indexOf(ser));
                        result.add(name);
                    }
                }
            }
        } catch (XMPPException ex) {
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Clears the active list before deleting the named one. Errors are only logged, so the caller
     * cannot tell whether the delete succeeded.
     */
    public void deletePrivacyList(String name) {
        PrivacyListManager plm = PrivacyListManager.getInstanceFor(IMTool.getConnection());
        try {
            plm.declineActiveList();
            plm.deletePrivacyList(name);
        } catch (XMPPException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a time GET with a fixed sender address and no recipient, so the server answers. The
     * reply is only logged by sendTimePacket.
     */
    public void getTime() {
        Time packet = new Time();
        packet.setType(IQ.Type.GET);
        packet.setFrom("appcan10@localhost/Appcan");
        sendTimePacket(packet);
    }

    /**
     * Blocks for up to the configured reply timeout while it waits for a packet with the same ID,
     * and only logs the outcome: none, error or the reply XML.
     */
    private void sendTimePacket(Time packet) {
        XMPPConnection connection = IMTool.getConnection();
        PacketFilter responseFilter = new PacketIDFilter(packet.getPacketID());
        PacketCollector response = connection
                .createPacketCollector(responseFilter);
        connection.sendPacket(packet);

        IQ answer = (IQ) response.nextResult(SmackConfiguration
                .getPacketReplyTimeout());
        response.cancel();

        if (answer == null) {
            LogUtils.i("teststs", "No response from server.");
        } else if (answer.getError() != null) {
            Log.i("teststs", "Error :" + answer.getError());
        } else {
            Log.i("teststs", answer.toXML());
        }

    }

    /**
     * Adds a connection-wide listener for time IQs. Results are logged. A GET is answered in place
     * by swapping to and from, setting the current time and changing the type to RESULT, and is
     * then sent back through sendTimePacket. Each call adds another listener.
     */
    public void setTimeListener() {
        PacketListener timeListener = new PacketListener() {
            public void processPacket(Packet packet) {
                Log.i("test", packet.toXML());

                Time timePacket = (Time) packet;
                if (IQ.Type.RESULT
                        .equals(timePacket.getType())) {
                    Log.i("test", "RESULT : " + timePacket.getTime().getTime());
                } else if (IQ.Type.GET
                        .equals(timePacket.getType())) {
                    String to = timePacket.getTo();
                    timePacket.setTo(timePacket.getFrom());
                    timePacket.setFrom(to);
                    timePacket.setType(IQ.Type.RESULT);
                    timePacket.setTime(new Date());
                    sendTimePacket(timePacket);
                }
            }
        };

        PacketFilter filter = new AndFilter(new PacketTypeFilter(Time.class));
        IMTool.getConnection().addPacketListener(timeListener, filter);
    }

    /**
     * Returns true only if the account manager accepts the new password; any exception gives
     * false.
     */
    public static boolean changePassword(XMPPConnection connection, String pwd) {
        boolean isOk = false;
        try {
            connection.getAccountManager().changePassword(pwd);
            isOk = true;
        } catch (Exception e) {
        }
        return isOk;
    }

    public static List<String> findMultiUser(MyMultiUserChat muc) {
        List<String> listUser = new ArrayList<String>();
        Iterator<String> it = muc.getOccupants();
        while (it.hasNext()) {
            String name = StringUtils.parseResource(it.next());
            listUser.add(name);
        }
        return listUser;
    }

    /**
     * Returns null when there is no connection; otherwise a list copied from the roster's groups.
     */
    public List<RosterGroup> getGroups() {
        List<RosterGroup> grouplist = null;
        if (IMTool.getConnection() == null) return grouplist;
        grouplist = new ArrayList<RosterGroup>();
        Collection<RosterGroup> rosterGroup = IMTool.getConnection().getRoster().getGroups();
        Iterator<RosterGroup> i = rosterGroup.iterator();
        while (i.hasNext()) {
            RosterGroup group = i.next();
            grouplist.add(group);
            LogUtils.i(TAG, "getGroups : " + group.getName() + "  " + group.toString());
        }

        return grouplist;
    }

    /**
     * Returns null when there is no connection. An unknown group name gives a null RosterGroup, so
     * getEntries throws to the caller.
     */
    public List<RosterEntry> getEntriesByGroup(String groupName) {
        XMPPConnection connection = IMTool.getConnection();

        if (connection == null)
            return null;

        List<RosterEntry> entries = new ArrayList<RosterEntry>();
        RosterGroup rosterGroup = connection.getRoster().getGroup(groupName);
        Collection<RosterEntry> rosterEntry = rosterGroup.getEntries();
        Iterator<RosterEntry> i = rosterEntry.iterator();
        while (i.hasNext()) {
            entries.add(i.next());
        }
        return entries;
    }

    /**
     * Returns null when there is no connection; otherwise one entry per roster entry, in the
     * roster's iteration order.
     */
    public Collection<RosterEntry> getAllEntries() {
        XMPPConnection connection = IMTool.getConnection();
        if (connection == null)
            return null;
        // Smack keeps the first entry of an unfiled contact in getEntries(); getEntry has the current one
        Roster roster = connection.getRoster();
        Collection<RosterEntry> entries = new ArrayList<RosterEntry>();
        for (RosterEntry entry : roster.getEntries()) {
            entries.add(roster.getEntry(entry.getUser()));
        }
        return entries;
    }

    /**
     * A bare id gets "@<service>" added, e.g. "bob" becomes bob@<service>. A null isType accepts
     * any roster entry; otherwise the entry's subscription type must match exactly.
     */
    public boolean containsRoster(String userJid, RosterPacket.ItemType isType) {
        XMPPConnection connection = IMTool.getConnection();
        if (connection == null) {
            return false;
        } else {
            if (!userJid.contains("@")) {
                userJid = userJid + "@" + connection.getServiceName();
            }
            boolean hasContains = connection.getRoster().contains(userJid);
            if (hasContains) {
                if (isType == null) {
                    return true;
                }
                RosterEntry entry = connection.getRoster().getEntry(userJid);
                RosterPacket.ItemType type = entry.getType();
                if (isType.equals(type)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns null only without a connection. A failed load is logged, and the returned VCard is
     * then empty or partly filled.
     */
    public VCard getUserVCard(String user) {
        XMPPConnection connection = IMTool.getConnection();
        if (connection == null) {
            return null;
        } else {
            VCard vcard = new VCard();
            try {
                vcard.load(connection, user);
            } catch (XMPPException e) {
                e.printStackTrace();
            }
            return vcard;
        }
    }

    public Drawable getUserImage(String user) {
        XMPPConnection connection = IMTool.getConnection();

        if (connection == null)
            return null;

        try {
            VCard vcard = new VCard();
            // Registers the vCard IQ provider so that load can parse the reply; registering it
            // again on each call replaces the same key.
            ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp",
                    new VCardProvider());
            ByteArrayInputStream bais = null;

            if (user == "" || user == null || user.trim().length() <= 0)
                return null;

            // Loads the vCard of <user>@<service>; a user that is null or blank returns early,
            // before any request.
            vcard.load(connection, user + "@" + connection.getServiceName());

            if (vcard == null || vcard.getAvatar() == null)
                return null;

            bais = new ByteArrayInputStream(vcard.getAvatar());


        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Creates the group locally in the roster; it returns false without a connection or when
     * createGroup throws.
     */
    public boolean addGroup(String groupName) {
        XMPPConnection connection = IMTool.getConnection();

        if (connection == null)
            return false;
        try {
            connection.getRoster().createGroup(groupName);
            Log.v("addGroup", groupName + "創建成功");
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public boolean removeGroup(String groupName) {
        return true;
    }

    /**
     * Adds <userName>@<service> to the roster with no groups; Smack also sends a subscription
     * request for the new entry. The show argument is not sent.
     */
    public boolean addUser(String userName, String nickName, String show) {
        XMPPConnection connection = IMTool.getConnection();
        if (connection == null) {
            return false;
        } else {
            try {
                userName = userName + "@" + connection.getServiceName();
                connection.getRoster().createEntry(userName, nickName, null);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Same as the three-argument form, but the entry goes into a single named group and the remark
     * argument is not sent.
     */
    public boolean addUser(String userName, String name, String groupName, String remark) {
        XMPPConnection connection = IMTool.getConnection();
        if (connection == null) {
            return false;
        } else {
            try {
                userName = userName + "@" + connection.getServiceName();
                connection.getRoster().createEntry(userName, name, new String[]{groupName});
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Looks up the entry by the given JID, or by <userName>@<service> when there is no "@", and
     * then falls back to the raw name. A failed removal, including a missing entry, is caught and
     * returns false. entriesUpdated calls this with full JIDs.
     */
    public boolean removeUser(String userName) {
        XMPPConnection connection = IMTool.getConnection();
        RosterEntry entry = null;
        if (connection != null) {
            try {
                if (userName.contains("@")) {
                    entry = connection.getRoster().getEntry(userName);
                } else {
                    entry = connection.getRoster().getEntry(userName + "@" + connection.getServiceName());
                }
                if (entry == null) {
                    entry = connection.getRoster().getEntry(userName);
                }
                connection.getRoster().removeEntry(entry);
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Queries the server's search.<service> component. The answer form turns the "userAccount"
     * flag on and puts the full JID into the "userPhote" field. Each result row becomes a map with
     * the first value of those two fields. Returns null without a connection, and the rows
     * gathered so far on an XMPP error.
     */
    public List<HashMap<String, String>> searchUsers(String userName) {
        XMPPConnection connection = IMTool.getConnection();
        if (connection == null) {
            return null;
        } else {
            if (!userName.contains("@")) {
                userName = userName + "@" + connection.getServiceName();
            }
            List<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();
            try {
                ServiceDiscoveryManager servicemanager = new ServiceDiscoveryManager(connection);
                UserSearchManager usm = new UserSearchManager(connection);
                Form searchForm = usm.getSearchForm("search." + connection.getServiceName());
                Form answerForm = searchForm.createAnswerForm();
                answerForm.setAnswer("userAccount", true);
                answerForm.setAnswer("userPhote", userName);
                ReportedData data = usm.getSearchResults(answerForm, "search." + connection.getServiceName());
                Iterator<ReportedData.Row> it = data.getRows();
                while (it.hasNext()) {
                    HashMap<String, String> user = new HashMap<String, String>();
                    ReportedData.Row row = it.next();
                    user.put("userAccount", row.getValues("userAccount").next().toString());
                    user.put("userPhote", row.getValues("userPhote").next().toString());
                    results.add(user);
                }
            } catch (XMPPException e) {
                e.printStackTrace();
            }
            return results;
        }
    }

    /**
     * Sends an available presence with the given status text, without changing mode or priority.
     */
    public void changeStateMessage(String info) {
        XMPPConnection connection = IMTool.getConnection();
        if (connection != null) {
            Presence presence = new Presence(Presence.Type.available);
            presence.setStatus(info);
            connection.sendPacket(presence);
        }
    }

    /**
     * Loads this user's own vCard, sets the file bytes as the avatar, writes a PHOTO field with
     * the Base64 data labelled image/jpg whatever the file's real format, and saves the card. Any
     * failure leaves isOk false.
     */
    public boolean changeImage(File file) {
        boolean isOk = false;
        XMPPConnection connection = IMTool.getConnection();
        if (connection != null) {
            try {
                VCard vcard = new VCard();
                vcard.load(connection);
                byte[] bytes = IMUtility.getFileBytes(file);
                String encodedImage = StringUtils.encodeBase64(bytes);
                vcard.setAvatar(bytes, encodedImage);
                vcard.setField("PHOTO", "<TYPE>image/jpg</TYPE><BINVAL>" + encodedImage + "</BINVAL>", true);
                ByteArrayInputStream bais = new ByteArrayInputStream(vcard.getAvatar());
                vcard.save(connection);
                isOk = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isOk;
    }

    /**
     * Presence codes: 0 available, 1 free to chat, 2 do not disturb, 3 away, 4 invisible, 5
     * offline. Any other code sends nothing. Invisible keeps the connection open but sends an
     * unavailable presence to every roster contact and to the user's own bare JID.
     */
    public void setPresence(int code) {
        XMPPConnection connection = IMTool.getConnection();
        if (connection == null)
            return;
        Presence presence;
        switch (code) {
            case 0:
                presence = new Presence(Presence.Type.available);
                connection.sendPacket(presence);
                Log.v("state", "设置在线");
                break;
            case 1:
                presence = new Presence(Presence.Type.available);
                presence.setMode(Presence.Mode.chat);
                connection.sendPacket(presence);
                Log.v("state", "设置Q我吧");
                System.out.println(presence.toXML());
                break;
            case 2:

                presence = new Presence(Presence.Type.available);
                presence.setMode(Presence.Mode.dnd);
                connection.sendPacket(presence);
                Log.v("state", "设置忙碌");
                System.out.println(presence.toXML());
                break;
            case 3:
                presence = new Presence(Presence.Type.available);
                presence.setMode(Presence.Mode.away);
                connection.sendPacket(presence);
                Log.v("state", "设置离开");
                System.out.println(presence.toXML());
                break;
            case 4:

                Roster roster = connection.getRoster();
                Collection<RosterEntry> entries = roster.getEntries();
                for (RosterEntry entry : entries) {

                    presence = new Presence(Presence.Type.unavailable);
                    // ID_NOT_AVAILABLE makes Smack omit the id attribute on these directed
                    // presences.
                    presence.setPacketID(Packet.ID_NOT_AVAILABLE);
                    presence.setFrom(connection.getUser());
                    presence.setTo(entry.getUser());
                    connection.sendPacket(presence);
                    System.out.println(presence.toXML());

                }
                presence = new Presence(Presence.Type.unavailable);
                presence.setPacketID(Packet.ID_NOT_AVAILABLE);
                presence.setFrom(connection.getUser());
                presence.setTo(StringUtils.parseBareAddress(connection.getUser()));
                connection.sendPacket(presence);
                Log.v("state", "设置隐身");
                break;
            case 5:

                presence = new Presence(Presence.Type.unavailable);
                connection.sendPacket(presence);
                Log.v("state", "设置离线");
                break;
        }

    }

    /**
     * Deletes the logged-in account; any exception gives false.
     */
    public static boolean deleteAccount(XMPPConnection connection) {
        boolean isOk = false;
        try {
            connection.getAccountManager().deleteAccount();
            isOk = true;
        } catch (Exception e) {
        }
        return isOk;
    }

    /**
     * Requests room history through the room object, with forward as the reference time and 10 as
     * the count. Returns null when the room cannot be resolved or the request throws.
     */
    public MUCHistoryMessage getGroupHistoryMessage(String roomJid, long forward) {
        MyMultiUserChat multiUserChat = getMultiUserChat(roomJid);
        if (multiUserChat == null) {
            return null;
        }
        MUCHistoryMessage answer = null;
        try {
            answer = (MUCHistoryMessage) multiUserChat.getHistoryMessage(
                    forward, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return answer;
    }

    /**
     * Returns the room object's result code. A room that cannot be resolved, or an exception,
     * gives 1.
     */
    public int revokeGroupMessage(String roomJid, String revokeId) {
        MyMultiUserChat multiUserChat = getMultiUserChat(roomJid);
        if (multiUserChat == null) {
            return 1;
        }
        int code = 1;
        try {
            code = multiUserChat.revokeMessage(revokeId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }

    /**
     * Requests up to 10 one-to-one messages between this user and <imJid>@<SERVER_NAME>, measured
     * from the instant forward (milliseconds). It waits a fixed 10 seconds rather than the
     * configured reply timeout. A timeout or an error reply throws XMPPException; otherwise the
     * raw IQ is returned for the caller to parse.
     */
    public IQ getChatHistoryMessage(String imJid, long forward) throws XMPPException {

        XMPPConnection connection = IMTool.getConnection();
        ChatHistoryMessage iq = new ChatHistoryMessage();
        iq.setTo(IMConfig.SERVER_NAME);
        iq.setFrom(connection.getUser());
        iq.setType(IQ.Type.GET);
        ChatHistoryMessage.History history = new ChatHistoryMessage.History();
        Date date = new Date(forward);
        history.setForward(date);
        history.setMaxStanzas(10);
        history.setFrom(connection.getUser());
        history.setTo(imJid + "@" + IMConfig.SERVER_NAME);
        iq.addExtension(history);

        PacketFilter responseFilter = new PacketIDFilter(iq.getPacketID());

        PacketCollector response = connection
                .createPacketCollector(responseFilter);

        connection.sendPacket(iq);
        LogUtils.i("uexIM_Jabber", "getChatHistoryMessage " + iq.toXML());
        IQ answer = (IQ) response
                .nextResult(10000);

        response.cancel();

        if (answer == null) {
            Log.i("uexIM_Jabber", "getChatHistoryMessage No response from server.");
            throw new XMPPException("No response from server.");
        } else if (answer.getError() != null) {

            Log.i("uexIM_Jabber", "Error :" + answer.getError());
            throw new XMPPException("No response from server.");
        }
        return answer;
    }

    /**
     * Asks the server to revoke a sent one-to-one message and waits 10 seconds for the reply. It
     * returns 0 on success and 1 for an unrecognised error. Known error texts map to codes: older
     * than the allowed window gives 2, already revoked 3, message missing 4, unsupported operation
     * 5. For example, "The message has been revoked" returns 3. A timeout throws instead of
     * returning a code.
     */
    public int revokeChatMessage(String revokeId) throws XMPPException {

        int errorCode = 0;

        XMPPConnection connection = IMTool.getConnection();
        ChatMessageRevoke iq = new ChatMessageRevoke();
        iq.setTo(IMConfig.SERVER_NAME);
        iq.setFrom(connection.getUser());
        iq.setType(IQ.Type.SET);
        ChatMessageRevoke.Item item = new ChatMessageRevoke.Item();
        item.setRevokeid(revokeId);
        item.setReason(null);
        iq.addItem(item);

        PacketFilter responseFilter = new PacketIDFilter(iq.getPacketID());

        PacketCollector response = connection
                .createPacketCollector(responseFilter);

        connection.sendPacket(iq);

        LogUtils.i("uexIM_Jabber", "revokeChatMessage " + iq.toXML());

        IQ answer = (IQ) response
                .nextResult(10000);

        response.cancel();

        if (answer == null) {
            Log.i("uexIM_Jabber", "revokeChatMessage No response from server.");
            throw new XMPPException("No response from server.");
        } else if (answer.getError() != null) {
            Log.i("uexIM_Jabber", "Error :" + answer.getError());
            errorCode = 1;

            String message = answer.getError().getMessage();
            if ("The revoked message more than 2 minutes".equals(message)) {
                errorCode = 2;
            } else if ("The message has been revoked".equals(message)) {
                errorCode = 3;
            } else if ("The revoked message does not exist".equals(message)) {
                errorCode = 4;
            } else if ("not support operation get".equals(message)) {
                errorCode = 5;
            }

        }

        return errorCode;
    }

    /**
     * Lists the room's users with the given affiliation; null when the room cannot be resolved or
     * the query throws.
     */
    public Iterator<MUCAdmin.Item> getAllRoomUsers(String roomJidName, String affiliation) {
        Iterator<MUCAdmin.Item> result = null;
        MyMultiUserChat multiUserChat = getMultiUserChat(roomJidName);
        if (multiUserChat != null) {
            try {
                result = multiUserChat.getAllRoomUser(affiliation);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Looks up an occupant by JID through the room object; null when the room cannot be resolved
     * or the lookup throws.
     */
    public Occupant getGroupUserInfo(String roomJidName, String userJidName) {
        Occupant result = null;
        MyMultiUserChat multiUserChat = getMultiUserChat(roomJidName);
        if (multiUserChat != null) {
            try {
                result = multiUserChat.getOccupantByJid(userJidName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
