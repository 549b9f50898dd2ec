package org.jivesoftware.smackx.muc;

/**
 * Stand-in for the modified Smack library's listener of other occupants' changes in a room:
 * joined and left carry the occupant's id, affiliation, nickname and role.
 */
public interface ParticipantStatusListener {

	void joined(String participant, String participantId, String affiliation, String nickName, String role);

	void left(String participant, String participantId, String affiliation, String nickName, String role);

	void kicked(String participant, String actor, String reason);

	void voiceGranted(String participant);

	void voiceRevoked(String participant);

	void banned(String participant, String actor, String reason);

	void membershipGranted(String participant);

	void membershipRevoked(String participant);

	void moderatorGranted(String participant);

	void moderatorRevoked(String participant);

	void ownershipGranted(String participant);

	void ownershipRevoked(String participant);

	void adminGranted(String participant);

	void adminRevoked(String participant);

	void nicknameChanged(String participant, String newNickname);
}
