package org.jivesoftware.smackx.muc;

/**
 * Stand-in for the modified Smack library's listener of the user's own changes in a room: kicked
 * also names the room (as the user's full room address).
 */
public interface UserStatusListener {

	void kicked(String roomName, String actor, String reason);

	void voiceGranted();

	void voiceRevoked();

	void banned(String actor, String reason);

	void membershipGranted();

	void membershipRevoked();

	void moderatorGranted();

	void moderatorRevoked();

	void ownershipGranted();

	void ownershipRevoked();

	void adminGranted();

	void adminRevoked();
}
