package org.jivesoftware.smackx.muc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.FromMatchesFilter;
import org.jivesoftware.smack.filter.PacketExtensionFilter;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.util.StringUtils;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ServiceDiscoveryManager;
import org.jivesoftware.smackx.packet.DiscoverItems;
import org.jivesoftware.smackx.packet.MUCAdmin;
import org.jivesoftware.smackx.packet.MUCInitialPresence;
import org.jivesoftware.smackx.packet.MUCOwner;
import org.jivesoftware.smackx.packet.MUCUser;

/**
 * Stand-in for the modified Smack library's multi-user chat room (XEP-0045), written from the
 * plug-in's calls: reason-taking role and affiliation changes, cleanup(), and participant
 * listeners told the occupant's id, affiliation, nickname and role. It works over Smack 3.2.1's
 * connection, packets, forms and service discovery.
 */
public class MultiUserChat {

	static final String NS_USER = "http://jabber.org/protocol/muc#user";
	private static final String NS_ROOMS = "http://jabber.org/protocol/muc#rooms";
	private static final Map<Connection, List<InvitationListener>> invitationListeners =
			new WeakHashMap<Connection, List<InvitationListener>>();

	private final Connection connection;
	private final String room;
	private volatile String nickname;
	private volatile boolean joined;
	private volatile String subject;
	private final Map<String, Presence> occupants = new ConcurrentHashMap<String, Presence>();
	private final List<PacketListener> messageListeners = new CopyOnWriteArrayList<PacketListener>();
	private final List<PacketListener> presenceListeners = new CopyOnWriteArrayList<PacketListener>();
	private final List<ParticipantStatusListener> participantStatusListeners =
			new CopyOnWriteArrayList<ParticipantStatusListener>();
	private final List<UserStatusListener> userStatusListeners = new CopyOnWriteArrayList<UserStatusListener>();
	private final List<InvitationRejectionListener> rejectionListeners =
			new CopyOnWriteArrayList<InvitationRejectionListener>();
	private final List<SubjectUpdatedListener> subjectListeners = new CopyOnWriteArrayList<SubjectUpdatedListener>();
	private PacketListener roomListener;

	public MultiUserChat(Connection connection, String room) {
		this.connection = connection;
		this.room = room;
	}

	public String getRoom() {
		return room;
	}

	public boolean isJoined() {
		return joined;
	}

	public String getSubject() {
		return subject;
	}

	// ---- entering and leaving ----

	public synchronized void create(String nickname) throws XMPPException {
		if (joined) {
			throw new IllegalStateException("Creation failed - User already joined the room.");
		}
		Presence answer = enter(nickname, null, null, SmackConfiguration.getPacketReplyTimeout());
		MUCUser user = (MUCUser) answer.getExtension("x", NS_USER);
		if (user == null || user.getStatus() == null || !"201".equals(user.getStatus().getCode())) {
			leave();
			throw new XMPPException("Creation failed - Missing acknowledge of room creation.");
		}
	}

	public synchronized void join(String nickname, String password, DiscussionHistory history, long timeout)
			throws XMPPException {
		if (joined) {
			leave();
		}
		enter(nickname, password, history, timeout);
	}

	private Presence enter(String nick, String password, DiscussionHistory history, long timeout)
			throws XMPPException {
		listenToRoom();
		Presence presence = new Presence(Presence.Type.available);
		presence.setTo(room + "/" + nick);
		MUCInitialPresence initial = new MUCInitialPresence();
		initial.setPassword(password);
		if (history != null) {
			initial.setHistory(history.getMUCHistory());
		}
		presence.addExtension(initial);
		nickname = nick;
		Presence answer = sendPresence(presence, timeout);
		joined = true;
		return answer;
	}

	/** Sends a presence to room/nick and waits for the room's presence from there. */
	private Presence sendPresence(Presence presence, long timeout) throws XMPPException {
		PacketCollector collector = connection.createPacketCollector(new AndFilter(
				new FromMatchesFilter(presence.getTo()), new PacketTypeFilter(Presence.class)));
		connection.sendPacket(presence);
		Presence answer = (Presence) collector.nextResult(timeout);
		collector.cancel();
		if (answer == null) {
			throw new XMPPException("No response from server.");
		} else if (answer.getError() != null) {
			throw new XMPPException(answer.getError());
		}
		return answer;
	}

	/** Takes another nickname in the joined room. */
	public synchronized void changeNickname(String nick) throws XMPPException {
		if (!joined) {
			throw new IllegalStateException("Must be in the room to change the nickname.");
		}
		Presence presence = new Presence(Presence.Type.available);
		presence.setTo(room + "/" + nick);
		sendPresence(presence, SmackConfiguration.getPacketReplyTimeout());
		nickname = nick;
	}

	public synchronized void leave() {
		if (!joined) {
			return;
		}
		Presence presence = new Presence(Presence.Type.unavailable);
		presence.setTo(room + "/" + nickname);
		connection.sendPacket(presence);
		occupants.clear();
		joined = false;
	}

	/**
	 * Drops this room's hold on the connection, its listener, as Smack's finalize does; whether the
	 * user is in the room is left to leave() and the room's presences.
	 */
	public void cleanup() {
		if (roomListener != null) {
			connection.removePacketListener(roomListener);
			roomListener = null;
		}
	}

	public void destroy(String reason, String alternateJID) throws XMPPException {
		MUCOwner iq = new MUCOwner();
		iq.setTo(room);
		iq.setType(IQ.Type.SET);
		MUCOwner.Destroy destroy = new MUCOwner.Destroy();
		destroy.setReason(reason);
		destroy.setJid(alternateJID);
		iq.setDestroy(destroy);
		request(iq);
		occupants.clear();
		joined = false;
	}

	// ---- configuration ----

	public Form getConfigurationForm() throws XMPPException {
		MUCOwner iq = new MUCOwner();
		iq.setTo(room);
		iq.setType(IQ.Type.GET);
		return Form.getFormFrom(request(iq));
	}

	public void sendConfigurationForm(Form form) throws XMPPException {
		MUCOwner iq = new MUCOwner();
		iq.setTo(room);
		iq.setType(IQ.Type.SET);
		iq.addExtension(form.getDataFormToSend());
		request(iq);
	}

	// ---- messages ----

	public void sendMessage(String text) throws XMPPException {
		Message message = new Message(room, Message.Type.groupchat);
		message.setBody(text);
		connection.sendPacket(message);
	}

	public void sendMessage(Message message) throws XMPPException {
		message.setTo(room);
		message.setType(Message.Type.groupchat);
		connection.sendPacket(message);
	}

	public void changeSubject(final String newSubject) throws XMPPException {
		Message message = new Message(room, Message.Type.groupchat);
		message.setSubject(newSubject);
		PacketCollector collector = connection.createPacketCollector(new PacketFilter() {
			public boolean accept(Packet packet) {
				return packet instanceof Message && isFromRoom(packet)
						&& newSubject.equals(((Message) packet).getSubject());
			}
		});
		connection.sendPacket(message);
		Message answer = (Message) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (answer == null) {
			throw new XMPPException("No response from server.");
		} else if (answer.getError() != null) {
			throw new XMPPException(answer.getError());
		}
	}

	public void invite(String user, String reason) {
		Message message = new Message(room);
		MUCUser mucUser = new MUCUser();
		MUCUser.Invite invite = new MUCUser.Invite();
		invite.setTo(user);
		invite.setReason(reason);
		mucUser.setInvite(invite);
		message.addExtension(mucUser);
		connection.sendPacket(message);
	}

	public static void decline(Connection conn, String room, String inviter, String reason) {
		Message message = new Message(room);
		MUCUser mucUser = new MUCUser();
		MUCUser.Decline decline = new MUCUser.Decline();
		decline.setTo(inviter);
		decline.setReason(reason);
		mucUser.setDecline(decline);
		message.addExtension(mucUser);
		conn.sendPacket(message);
	}

	// ---- occupants, roles and affiliations ----

	public Occupant getOccupant(String user) {
		Presence presence = occupants.get(user);
		return presence == null ? null : new Occupant(presence);
	}

	public Iterator<String> getOccupants() {
		return new ArrayList<String>(occupants.keySet()).iterator();
	}

	public Collection<Affiliate> getOwners() throws XMPPException {
		return getAffiliates("owner");
	}

	public Collection<Affiliate> getAdmins() throws XMPPException {
		return getAffiliates("admin");
	}

	public Collection<Affiliate> getMembers() throws XMPPException {
		return getAffiliates("member");
	}

	public Collection<Occupant> getModerators() throws XMPPException {
		return getOccupantsWithRole("moderator");
	}

	public Collection<Occupant> getParticipants() throws XMPPException {
		return getOccupantsWithRole("participant");
	}

	private Collection<Affiliate> getAffiliates(String affiliation) throws XMPPException {
		List<Affiliate> result = new ArrayList<Affiliate>();
		for (Iterator<?> it = queryAdmin(affiliation, null); it.hasNext();) {
			result.add(new Affiliate((MUCAdmin.Item) it.next()));
		}
		return result;
	}

	private Collection<Occupant> getOccupantsWithRole(String role) throws XMPPException {
		List<Occupant> result = new ArrayList<Occupant>();
		for (Iterator<?> it = queryAdmin(null, role); it.hasNext();) {
			result.add(new Occupant((MUCAdmin.Item) it.next()));
		}
		return result;
	}

	private Iterator<?> queryAdmin(String affiliation, String role) throws XMPPException {
		MUCAdmin iq = new MUCAdmin();
		iq.setTo(room);
		iq.setType(IQ.Type.GET);
		iq.addItem(new MUCAdmin.Item(affiliation, role));
		return ((MUCAdmin) request(iq)).getItems();
	}

	public void kickParticipant(String nick, String reason) throws XMPPException {
		changeByNick(nick, "none", reason);
	}

	public void grantModerator(String nick, String reason) throws XMPPException {
		changeByNick(nick, "moderator", reason);
	}

	public void revokeModerator(String nick, String reason) throws XMPPException {
		changeByNick(nick, "participant", reason);
	}

	public void revokeVoice(String nick, String reason) throws XMPPException {
		changeByNick(nick, "visitor", reason);
	}

	public void banUser(String jid, String reason) throws XMPPException {
		changeByJid(jid, "outcast", reason);
	}

	public void grantMembership(Collection<String> jids) throws XMPPException {
		MUCAdmin iq = adminSet();
		for (String jid : jids) {
			MUCAdmin.Item item = new MUCAdmin.Item("member", null);
			item.setJid(jid);
			iq.addItem(item);
		}
		request(iq);
	}

	public void grantMembership(String jid, String reason) throws XMPPException {
		changeByJid(jid, "member", reason);
	}

	public void revokeMembership(String jid, String reason) throws XMPPException {
		changeByJid(jid, "none", reason);
	}

	public void grantAdmin(String jid, String reason) throws XMPPException {
		changeByJid(jid, "admin", reason);
	}

	public void grantOwnership(String jid, String reason) throws XMPPException {
		changeByJid(jid, "owner", reason);
	}

	private void changeByNick(String nick, String role, String reason) throws XMPPException {
		MUCAdmin iq = adminSet();
		MUCAdmin.Item item = new MUCAdmin.Item(null, role);
		item.setNick(nick);
		item.setReason(reason);
		iq.addItem(item);
		request(iq);
	}

	private void changeByJid(String jid, String affiliation, String reason) throws XMPPException {
		MUCAdmin iq = adminSet();
		MUCAdmin.Item item = new MUCAdmin.Item(affiliation, null);
		item.setJid(jid);
		item.setReason(reason);
		iq.addItem(item);
		request(iq);
	}

	private MUCAdmin adminSet() {
		MUCAdmin iq = new MUCAdmin();
		iq.setTo(room);
		iq.setType(IQ.Type.SET);
		return iq;
	}

	private IQ request(IQ iq) throws XMPPException {
		return request(connection, iq);
	}

	private static IQ request(Connection conn, IQ iq) throws XMPPException {
		PacketCollector collector = conn.createPacketCollector(new PacketIDFilter(iq.getPacketID()));
		conn.sendPacket(iq);
		IQ answer = (IQ) collector.nextResult(SmackConfiguration.getPacketReplyTimeout());
		collector.cancel();
		if (answer == null) {
			throw new XMPPException("No response from server.");
		} else if (answer.getError() != null) {
			throw new XMPPException(answer.getError());
		}
		return answer;
	}

	// ---- listeners ----

	public void addMessageListener(PacketListener listener) {
		messageListeners.add(listener);
	}

	public void removeMessageListener(PacketListener listener) {
		messageListeners.remove(listener);
	}

	public void addParticipantListener(PacketListener listener) {
		presenceListeners.add(listener);
	}

	public void removeParticipantListener(PacketListener listener) {
		presenceListeners.remove(listener);
	}

	public void addParticipantStatusListener(ParticipantStatusListener listener) {
		if (!participantStatusListeners.contains(listener)) {
			participantStatusListeners.add(listener);
		}
	}

	public void addUserStatusListener(UserStatusListener listener) {
		if (!userStatusListeners.contains(listener)) {
			userStatusListeners.add(listener);
		}
	}

	public void addInvitationRejectionListener(InvitationRejectionListener listener) {
		if (!rejectionListeners.contains(listener)) {
			rejectionListeners.add(listener);
		}
	}

	public void addSubjectUpdatedListener(SubjectUpdatedListener listener) {
		if (!subjectListeners.contains(listener)) {
			subjectListeners.add(listener);
		}
	}

	private synchronized void listenToRoom() {
		if (roomListener != null) {
			return;
		}
		roomListener = new PacketListener() {
			public void processPacket(Packet packet) {
				if (packet instanceof Presence) {
					processPresence((Presence) packet);
				} else if (packet instanceof Message) {
					processMessage((Message) packet);
				}
			}
		};
		connection.addPacketListener(roomListener, new PacketFilter() {
			public boolean accept(Packet packet) {
				return isFromRoom(packet);
			}
		});
	}

	private boolean isFromRoom(Packet packet) {
		String from = packet.getFrom();
		return from != null && room.equalsIgnoreCase(StringUtils.parseBareAddress(from));
	}

	private void processMessage(Message message) {
		MUCUser mucUser = (MUCUser) message.getExtension("x", NS_USER);
		if (mucUser != null && mucUser.getDecline() != null && message.getType() != Message.Type.error) {
			for (InvitationRejectionListener l : rejectionListeners) {
				l.invitationDeclined(mucUser.getDecline().getFrom(), mucUser.getDecline().getReason());
			}
			return;
		}
		if (message.getType() != Message.Type.groupchat) {
			return;
		}
		if (message.getSubject() != null) {
			subject = message.getSubject();
			for (SubjectUpdatedListener l : subjectListeners) {
				l.subjectUpdated(subject, message.getFrom());
			}
		}
		if (message.getBody() != null) {
			for (PacketListener l : messageListeners) {
				l.processPacket(message);
			}
		}
	}

	private void processPresence(Presence presence) {
		String from = presence.getFrom();
		boolean self = from.equalsIgnoreCase(room + "/" + nickname);
		MUCUser mucUser = (MUCUser) presence.getExtension("x", NS_USER);
		if (mucUser != null && mucUser.getItem() != null) {
			MUCUser.Item item = mucUser.getItem();
			String status = mucUser.getStatus() == null ? null : mucUser.getStatus().getCode();
			if (presence.getType() == Presence.Type.available) {
				Presence old = occupants.put(from, presence);
				if (old == null) {
					if (!self) {
						for (ParticipantStatusListener l : participantStatusListeners) {
							l.joined(from, participantId(item, from), item.getAffiliation(),
									StringUtils.parseResource(from), item.getRole());
						}
					}
				} else {
					MUCUser.Item before = ((MUCUser) old.getExtension("x", NS_USER)).getItem();
					fireRoleChange(from, self, before.getRole(), item.getRole());
					fireAffiliationChange(from, self, before.getAffiliation(), item.getAffiliation());
				}
			} else if (presence.getType() == Presence.Type.unavailable) {
				occupants.remove(from);
				if (self && "303".equals(status)) {
					nickname = item.getNick();
				} else if (self) {
					occupants.clear();
					joined = false;
					if ("307".equals(status)) {
						for (UserStatusListener l : userStatusListeners) {
							l.kicked(from, item.getActor(), item.getReason());
						}
					} else if ("301".equals(status)) {
						for (UserStatusListener l : userStatusListeners) {
							l.banned(item.getActor(), item.getReason());
						}
					}
				} else if ("307".equals(status)) {
					for (ParticipantStatusListener l : participantStatusListeners) {
						l.kicked(from, item.getActor(), item.getReason());
					}
				} else if ("301".equals(status)) {
					for (ParticipantStatusListener l : participantStatusListeners) {
						l.banned(from, item.getActor(), item.getReason());
					}
				} else if ("303".equals(status)) {
					for (ParticipantStatusListener l : participantStatusListeners) {
						l.nicknameChanged(from, item.getNick());
					}
				} else {
					for (ParticipantStatusListener l : participantStatusListeners) {
						l.left(from, participantId(item, from), item.getAffiliation(),
								StringUtils.parseResource(from), item.getRole());
					}
				}
			}
		} else if (mucUser != null && mucUser.getDestroy() != null) {
			occupants.clear();
			joined = false;
		}
		for (PacketListener l : presenceListeners) {
			l.processPacket(presence);
		}
	}

	private static String participantId(MUCUser.Item item, String from) {
		return item.getJid() != null ? StringUtils.parseName(item.getJid()) : StringUtils.parseResource(from);
	}

	private void fireRoleChange(String from, boolean self, String before, String after) {
		if (before == null || before.equals(after)) {
			return;
		}
		if ("moderator".equals(before)) {
			fire(from, self, "moderatorRevoked");
		}
		if ("visitor".equals(before)) {
			fire(from, self, "voiceGranted");
		}
		if ("moderator".equals(after)) {
			fire(from, self, "moderatorGranted");
		}
		if ("visitor".equals(after)) {
			fire(from, self, "voiceRevoked");
		}
	}

	private void fireAffiliationChange(String from, boolean self, String before, String after) {
		if (before == null || before.equals(after)) {
			return;
		}
		if ("owner".equals(before)) {
			fire(from, self, "ownershipRevoked");
		} else if ("admin".equals(before)) {
			fire(from, self, "adminRevoked");
		} else if ("member".equals(before)) {
			fire(from, self, "membershipRevoked");
		}
		if ("owner".equals(after)) {
			fire(from, self, "ownershipGranted");
		} else if ("admin".equals(after)) {
			fire(from, self, "adminGranted");
		} else if ("member".equals(after)) {
			fire(from, self, "membershipGranted");
		}
	}

	private void fire(String participant, boolean self, String event) {
		try {
			if (self) {
				for (UserStatusListener l : userStatusListeners) {
					UserStatusListener.class.getMethod(event).invoke(l);
				}
			} else {
				for (ParticipantStatusListener l : participantStatusListeners) {
					ParticipantStatusListener.class.getMethod(event, String.class).invoke(l, participant);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ---- invitations and discovery ----

	public static void addInvitationListener(final Connection conn, final InvitationListener listener) {
		synchronized (invitationListeners) {
			List<InvitationListener> listeners = invitationListeners.get(conn);
			if (listeners == null) {
				listeners = new CopyOnWriteArrayList<InvitationListener>();
				invitationListeners.put(conn, listeners);
				final List<InvitationListener> all = listeners;
				conn.addPacketListener(new PacketListener() {
					public void processPacket(Packet packet) {
						Message message = (Message) packet;
						MUCUser mucUser = (MUCUser) message.getExtension("x", NS_USER);
						if (mucUser.getInvite() == null || message.getType() == Message.Type.error) {
							return;
						}
						for (InvitationListener l : all) {
							l.invitationReceived(conn, message.getFrom(), mucUser.getInvite().getFrom(),
									mucUser.getInvite().getReason(), mucUser.getPassword(), message);
						}
					}
				}, new AndFilter(new PacketTypeFilter(Message.class), new PacketExtensionFilter("x", NS_USER)));
			}
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public static Collection<String> getServiceNames(Connection conn) throws XMPPException {
		List<String> answer = new ArrayList<String>();
		ServiceDiscoveryManager discovery = ServiceDiscoveryManager.getInstanceFor(conn);
		for (Iterator<DiscoverItems.Item> it = discovery.discoverItems(conn.getServiceName()).getItems(); it.hasNext();) {
			String jid = it.next().getEntityID();
			if (discovery.discoverInfo(jid).containsFeature("http://jabber.org/protocol/muc")) {
				answer.add(jid);
			}
		}
		return answer;
	}

	public static Collection<HostedRoom> getHostedRooms(Connection conn, String serviceName) throws XMPPException {
		List<HostedRoom> answer = new ArrayList<HostedRoom>();
		Iterator<DiscoverItems.Item> it = ServiceDiscoveryManager.getInstanceFor(conn).discoverItems(serviceName).getItems();
		while (it.hasNext()) {
			answer.add(new HostedRoom(it.next()));
		}
		return answer;
	}

	public static Iterator<String> getJoinedRooms(Connection conn, String user) throws XMPPException {
		List<String> answer = new ArrayList<String>();
		Iterator<DiscoverItems.Item> it = ServiceDiscoveryManager.getInstanceFor(conn).discoverItems(user, NS_ROOMS).getItems();
		while (it.hasNext()) {
			answer.add(it.next().getEntityID());
		}
		return answer.iterator();
	}

	public static RoomInfo getRoomInfo(Connection conn, String room) throws XMPPException {
		return new RoomInfo(ServiceDiscoveryManager.getInstanceFor(conn).discoverInfo(room));
	}
}
