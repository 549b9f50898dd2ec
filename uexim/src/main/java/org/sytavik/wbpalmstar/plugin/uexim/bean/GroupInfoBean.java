/*
 * A room's details, built from Smack's multi-user chat types. The setters keep the collection
 * references they receive, so later changes to those collections show through the getters.
 */
package org.sytavik.wbpalmstar.plugin.uexim.bean;

import java.util.Collection;

import org.jivesoftware.smackx.muc.Affiliate;
import org.jivesoftware.smackx.muc.Occupant;

/**
 * A room's name, subject, owners, members and participants.
 */
public class GroupInfoBean {

	private String groupName;
	private String subject;
	/**
	 * owner and members hold Smack Affiliate entries, while participant holds Occupant entries for
	 * the users present in the room.
	 */
	private Collection<Affiliate> owner;
	private Collection<Affiliate> members;
	private Collection<Occupant> participant;

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public Collection<Affiliate> getOwner() {
		return owner;
	}

	public void setOwner(Collection<Affiliate> owner) {
		this.owner = owner;
	}

	public Collection<Affiliate> getMembers() {
		return members;
	}

	public void setMembers(Collection<Affiliate> members) {
		this.members = members;
	}

	public void setParticipant(Collection<Occupant> participant) {
		this.participant = participant;
	}

}
