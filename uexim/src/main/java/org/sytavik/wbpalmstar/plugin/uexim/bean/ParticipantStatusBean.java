/*
 * One room presence change, held entirely as strings. Each setter stores its value as given with
 * no checks, so affiliation and role keep whatever spelling the producer used.
 */
package org.sytavik.wbpalmstar.plugin.uexim.bean;

/**
 * An occupant who joined or left a room.
 */
public class ParticipantStatusBean {

	private String groupName;
	private String affiliation;
	private String participantId;
	private String nick;
	private String role;
	/**
	 * No fixed set of values is enforced; any string, including null, is accepted.
	 */
	private String status;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getAffiliation() {
		return affiliation;
	}

	public void setAffiliation(String affiliation) {
		this.affiliation = affiliation;
	}

	public String getParticipantId() {
		return participantId;
	}

	public void setParticipantId(String participantId) {
		this.participantId = participantId;
	}

	public String getNick() {
		return nick;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}

	public String getRole() {
		return role;
	}

	public void setRole(String role) {
		this.role = role;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

}
