/*
 * Extends Smack's MultiUserChat so a room remembers how it was joined, keeps at most one message
 * listener and one participant listener, and sends custom IQ requests to the room. join saves the
 * nickname, password, history and timeout in a GroupJoinInfo, so performJoinAction can later
 * rejoin with the same values. getHistoryMessage, revokeMessage, getAllRoomUser and
 * getOccupantByJid each send one IQ and then block on a PacketCollector that is filtered by that
 * IQ's packet ID until the reply arrives. leave and destroy run the base cleanup after their
 * server exchange.
 */
package org.sytavik.wbpalmstar.plugin.uexim.im;

import android.text.TextUtils;
import android.util.Log;

import java.util.Date;
import java.util.Iterator;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.muc.DiscussionHistory;
import org.jivesoftware.smackx.muc.MultiUserChat;
import org.jivesoftware.smackx.muc.Occupant;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.sytavik.wbpalmstar.base.BDebug;
import org.sytavik.wbpalmstar.plugin.uexim.IMConfig;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.MUCHistoryMessage;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.MUCMessageRevoke;
import org.sytavik.wbpalmstar.plugin.uexim.im.packet.MemberMUCAdmin;
import org.sytavik.wbpalmstar.plugin.uexim.util.LogUtils;

public class MyMultiUserChat extends MultiUserChat {

    public static final String TAG = "MyMultiUserChat";
    
    /**
     * This is the same connection passed to super; the IQ methods need it to create collectors and
     * send packets.
     */
    private Connection conn;
    /**
     * These hold the listeners registered through the overrides below, so a replacement can remove
     * the old listener first.
     */
    private PacketListener listener = null;
    private PacketListener presencePacketListener = null;

    /**
     * groupJoinInfo--reconnnected will be build the group and join the
     * groupJoinInfo.nickName
     */
    private GroupJoinInfo groupJoinInfo = null;

    public MyMultiUserChat(Connection conn, String room) {
        super(conn, room);
        this.conn = conn;
    }
    
    public void setGroupJoinInfo(GroupJoinInfo joinInfo) {
        groupJoinInfo = joinInfo;
    }

    public GroupJoinInfo getGroupJoinInfo() {
        return groupJoinInfo;
    }
    
    @Override
    public synchronized void join(String nickName, String pwd, DiscussionHistory history, long timeOut) throws XMPPException {
        // A repeat join with the same nickname while already joined returns without contacting the
        // server. A first join, a join while not joined, or a join with a different nickname
        // proceeds.
        if(groupJoinInfo == null){
            groupJoinInfo = new GroupJoinInfo();
        }else{
            if(isJoined()){
                String oldNickName = groupJoinInfo.getNickname();
                if(oldNickName != null && oldNickName.equals(nickName)){
                    Log.i("uexIM_MyMultiUserChat", "isJoined -- > "+ getRoom());
                    return;
                }
            }
        }
        
        // The values are stored before super.join, so they remain available to performJoinAction
        // even when super.join throws.
        groupJoinInfo.setNickname(nickName);
        groupJoinInfo.setPsw(pwd);
        groupJoinInfo.setHistory(history);
        groupJoinInfo.setTimeOut(timeOut);
        
        BDebug.i(TAG, "join(): nickName" + nickName + " group:" + getRoom());
        
        super.join(nickName, pwd, history, timeOut);
    }
    
    public boolean isAddMessageListener(){
        return (listener != null);
    }
    
    @Override
    public synchronized void addMessageListener(PacketListener aListener) {
        // The first call only adds the listener. Each later call removes the previous listener
        // before adding the new one, so at most one message listener registered here is active.
        if (listener == null) {
            super.addMessageListener(aListener);
            listener = aListener;
        } else {
            super.removeMessageListener(listener);
            super.addMessageListener(aListener);
            listener = aListener;
        }
    }
    
    @Override
    public void addParticipantListener(PacketListener aPresencePacketListener) {
        // This follows the same replace-the-previous pattern as addMessageListener, but for
        // presence listeners.
        if(presencePacketListener == null){
            super.addParticipantListener(aPresencePacketListener);
            presencePacketListener = aPresencePacketListener;
        }else{
            super.removeParticipantListener(presencePacketListener);
            super.addParticipantListener(aPresencePacketListener);
            presencePacketListener = aPresencePacketListener;
        }
    }
    
    public void performJoinAction(){
        // Does nothing until join or setGroupJoinInfo has supplied the info. A failed join is only
        // printed, not thrown, and an already-joined room with the same nickname returns early
        // inside join.
        if(groupJoinInfo != null){
            try {
                join(groupJoinInfo.getNickname(), groupJoinInfo.getPsw(), groupJoinInfo.getHistory(), groupJoinInfo.getTimeOut());
                BDebug.e(TAG, "performJoinAction()--------->"+groupJoinInfo);
            } catch (XMPPException e) {
                e.printStackTrace();
            }
        }
    }
    
    public boolean isConnected(){
        return conn != null && conn.isConnected();
    }
    
    public IQ getHistoryMessage(long time, int nums) throws XMPPException{
        // Builds a GET IQ addressed to the room. Its History extension carries a forward date
        // built from time, read as milliseconds since the epoch, and caps the reply at nums
        // stanzas.
        MUCHistoryMessage iq = new MUCHistoryMessage();
        iq.setTo(getRoom());
        iq.setType(IQ.Type.GET);
        MUCHistoryMessage.History history = new MUCHistoryMessage.History();
        history.setForward(new Date(time));
        history.setMaxStanzas(nums);
        iq.addExtension(history);
        
        // The collector is created before the packet is sent, so a fast reply cannot arrive before
        // anything is listening for its ID.
        PacketFilter responseFilter = new PacketIDFilter(iq.getPacketID());
        PacketCollector response = conn.createPacketCollector(responseFilter);

        conn.sendPacket(iq);

        // Waits at most 10000 ms. The collector is cancelled before either exception is thrown, so
        // it never stays registered on the connection.
        IQ answer = (IQ) response.nextResult(10000);
        
        response.cancel();

        if (answer == null){
            throw new XMPPException("No response from server.");
        } else if (answer.getError() != null){
            throw new XMPPException(answer.getError());
        }
        LogUtils.i("uexIM_MyMultiUserChat", ""+answer.toXML());
       return answer;
    }
    
    public int revokeMessage(String revokeid) throws XMPPException{
        // The result is 0 when the reply has no error and 1 for any error whose text is not
        // recognised. Known texts map to 2 (older than two minutes), 3 (already revoked), 4
        // (message does not exist) and 5 (operation not supported). For example, the error text
        // "The message has been revoked" gives 3. No reply at all throws instead of returning a
        // code.
        int retCode = 0;
        MUCMessageRevoke iq = new MUCMessageRevoke();
        iq.setTo(getRoom());
        iq.setType(IQ.Type.SET);
        MUCMessageRevoke.Item item = new MUCMessageRevoke.Item();
        item.setRevokeid(revokeid);
        item.setReason(null);
        iq.addItem(item);
        
        PacketFilter responseFilter = new PacketIDFilter(iq.getPacketID());
        PacketCollector response = conn.createPacketCollector(responseFilter);

        conn.sendPacket(iq);

        IQ answer = (IQ) response.nextResult(10000);

        response.cancel();

        if (answer == null){
            throw new XMPPException("No response from server.");
        } else if (answer.getError() != null){
            retCode = 1;
            String msg = answer.getError().getMessage();
            if("The revoked message more than 2 minutes".equals(msg)){
                retCode = 2;
            } else if("The message has been revoked".equals(msg)){
                retCode = 3;
            } else if("The revoked message does not exist".equals(msg)) {
                retCode = 4;
            } else if ("not support operation get".equals(msg)) {
                retCode = 5;
            }
        }
        return retCode;     
    }

    
    @Override
    public void destroy(String reason, String alternateJID) throws XMPPException {
        // cleanup runs only if the destroy request succeeds; an XMPPException from super.destroy
        // skips it.
        super.destroy(reason, alternateJID);
        super.cleanup();
    }
    
    
    @Override
    public synchronized void leave() {
        // cleanup follows the base leave, so this instance releases its base-class state after
        // leaving.
        super.leave();
        super.cleanup();
    }
    
    public static Iterator<DiscoverItems.Item> getAllJoinedRooms(Connection connection, String userjid){
         
        DiscoverItems result;
        Iterator<DiscoverItems.Item> items = null;
        try {
            // Asks the "muc." service on IMConfig.SERVER_NAME for the items under the node
            // userjid. The method returns null if discovery throws, so callers must check for
            // null.
            result = ServiceDiscoveryManager.
            getInstanceFor(connection).discoverItems("muc."+IMConfig.SERVER_NAME, userjid);
            items = result.getItems();
        } catch (XMPPException e) {
            e.printStackTrace();
        }
        return items;
    }
    
    public Iterator<MUCAdmin.Item> getAllRoomUser(String type) throws XMPPException{
        MUCAdmin iq = new MUCAdmin();
        iq.setTo(getRoom());
        iq.setType(IQ.Type.GET);
        // A null or empty type sends the query with no item. Otherwise type is sent as the item's
        // affiliation, with no role.
        if(!TextUtils.isEmpty(type)){
            MUCAdmin.Item item = new MUCAdmin.Item(type,null);
            iq.addItem(item);
        }
        PacketFilter responseFilter = new PacketIDFilter(iq.getPacketID());
        PacketCollector response = conn.createPacketCollector(responseFilter);

        conn.sendPacket(iq);

        // Unlike the history and revoke requests, this waits for Smack's configured packet reply
        // timeout.
        MUCAdmin answer = (MUCAdmin) response.nextResult(SmackConfiguration.getPacketReplyTimeout());
        response.cancel();

        if (answer == null){
            throw new XMPPException("No response from server.");
        } else if (answer.getError() != null) {
            throw new XMPPException(answer.getError());
        }
        return answer.getItems();
    }
    
    /**
     * 根据jid 返回occupant
     */
    public Occupant getOccupantByJid(String userjid) throws XMPPException{
        // First looks for the occupant in the base class's room data. Only when that finds nothing
        // does it query the room with a MemberMUCAdmin IQ, using the jid as the node.
        Occupant item = super.getOccupant(userjid);
        if(item == null){
            MemberMUCAdmin mucadmin = new MemberMUCAdmin();
            mucadmin.setTo(getRoom());
            mucadmin.setType(IQ.Type.GET);
            mucadmin.setNode(userjid);
            PacketFilter responseFilter = new PacketIDFilter(mucadmin.getPacketID());
            PacketCollector response = conn.createPacketCollector(responseFilter);

            conn.sendPacket(mucadmin);

            MUCAdmin answer = (MUCAdmin) response.nextResult(SmackConfiguration.getPacketReplyTimeout());
            response.cancel();

            if (answer == null){
                throw new XMPPException("No response from server.");
            } else if (answer.getError() != null) {
                throw new XMPPException(answer.getError());
            }
            
            Iterator<MUCAdmin.Item> it = answer.getItems();
            // When the reply carries several items, the last one becomes the result. An empty item
            // list leaves the result null.
            while(it.hasNext()){
                item = new Occupant(it.next());
            }
        }
        return item;
    }
    
    
    /**
     * Runs the base cleanup without sending a leave or destroy request to the server.
     */
    public void clear(){
        super.cleanup();
    }

    /**
     * 加入群组的信息类
     *
     */
    public static class GroupJoinInfo{
        
        /**
         * @param nickName the nickName to set
         */
        public void setNickname(String nickName) {
            this.nickname = nickName;
        }

        /**
         * @return the nickName
         */
        public String getNickname() {
            return nickname;
        }

        /**
         * @param psw the psw to set
         */
        public void setPsw(String psw) {
            this.psw = psw;
        }

        /**
         * @return the psw
         */
        public String getPsw() {
            return psw;
        }

        /**
         * @param history the history to set
         */
        public void setHistory(DiscussionHistory history) {
            this.history = history;
        }

        /**
         * @return the history
         */
        public DiscussionHistory getHistory() {
            return history;
        }

        /**
         * @param timeOut the timeOut to set
         */
        public void setTimeOut(long timeOut) {
            this.timeOut = timeOut;
        }

        /**
         * @return the timeOut
         */
        public long getTimeOut() {
            return timeOut;
        }

        /**
         * nick name
         */
        private String nickname;
        
        /**
         * group password
         */
        private String psw;
        
        /**
         * History
         */
        private DiscussionHistory history;
        
        /**
         * timeOut
         */
        private long timeOut;
        
        
        /**
         * performJoinAction logs its GroupJoinInfo through this string, so history and timeout
         * appear there exactly as stored.
         */
        @Override
        public String toString() {
            // the password is masked so it never reaches the log
            return " nickName:" + nickname + " pwd:" + (psw == null ? null : "***") + "  history:" + history +
                    " timeOut:" + timeOut;
        }
        
    }//~ end class groupinfo
}
