/*
 * Converts signalling-side meetup and session data into the app's own models, and joins ids, names
 * and quoted values into comma-separated strings. The three member-matching methods share one
 * routine. Each meetup member's phone number is parsed with libphonenumber and matched by suffix
 * against the given followers. The first matching follower is updated in place and appended to a
 * caller-supplied list, and its photo path and nickname go into caller-supplied maps keyed by
 * follower uid. The toAppMembers variants turn session users into Participant arrays, looking up
 * followers per meetup through MeetupDataHelper and using a placeholder Participant when no local
 * follower exists.
 */
package cc.alnerex.service.contacts;

import cc.alnerex.core.model2.Follower;
import cc.alnerex.core.model2.Participant;
import cc.alnerex.core.model2.User;
import cc.alnerex.provider.ContactStore;
import cc.alnerex.provider.MeetupDataHelper;
import cc.alnerex.util.AvatarUtils;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.app.meetup.api.model.Meetup;
import com.app.meetup.api.model.MeetupUser;
import com.app.meetup.api.model.Session;
import com.app.meetup.api.model.SessionUser;
import com.app.meetup.api.model.UserProfile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MeetupConverter {

	private static final Logger logger = LoggerFactory.getLogger(MeetupConverter.class);

	/**
	 * Builds a synced app Meetup owned by uid and then runs the member matching against followers.
	 * Unlike addFollowersToMeetup, it has no null guard on followers, so followers must be
	 * non-null. Results come back through the mutated followers, needToAddMeetupFollowers,
	 * photoPaths and nicks, not through the returned Meetup.
	 */
	public static cc.alnerex.core.model.Meetup convertMeetup(int uid,
			Meetup meetup, List<Follower> followers,
			List<Follower> needToAddMeetupFollowers,
			HashMap<Integer, String> photoPaths, HashMap<Integer, String> nicks) {
		logger.debug("copyFromSignallingToApp1 SMeetup " + meetup
				+ " followers " + followers);

		MeetupUser[] members = meetup.getMembers();
		// A null member array is rejected outright, while an empty array just leaves the output
		// list and maps untouched.
		if (members == null) {
			throw new IllegalArgumentException(
					"should not pass SMeetup without members to this method");
		}

		// getCreatedAt must be non-null, since its millisecond time becomes the creation
		// timestamp.
		cc.alnerex.core.model.Meetup mdMeetup = new cc.alnerex.core.model.Meetup(meetup.getId(), uid,
				true, meetup.getCreatedAt().getTime());
		mdMeetup.setMeetupId(meetup.getId());

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		// One PhoneNumber instance is reused for every member, so it has to be reset before each
		// parse.
		Phonenumber.PhoneNumber actualNum = new Phonenumber.PhoneNumber();

		String iso2;
		String phoneNum;
		int meetupStatus;
		for (MeetupUser user : members) {
			try {
				// Clearing stops country and national number values from the previous member's
				// parse from carrying over into this member.
				actualNum.clear();
				// With a null default region, libphonenumber accepts only numbers in international
				// form with a leading plus; for example "+14155550123" yields national number
				// 4155550123.
				phoneUtil.parse(user.getPhoneNumber(), null, actualNum);
				phoneNum = Long.toString(actualNum.getNationalNumber());
			} catch (NumberParseException e) {
				e.printStackTrace();
				// On a parse failure the raw stored string is used for suffix matching instead of
				// the national number.
				phoneNum = user.getPhoneNumber();
			}

			// Any member status other than 1 is stored on the follower as registration status -1.
			if (user.getStatus() == 1) {
				meetupStatus = 1;
			} else {
				meetupStatus = -1;
			}

			for (Follower follower : followers) {
				// Suffix match: a follower stored as "04155550123" or "14155550123" both end with
				// "4155550123" and match. Only the first matching follower in list order is taken,
				// because of the break below.
				if (follower.getPhoneNumber().endsWith(phoneNum)) {
					// The region code is derived from the parsed country code, e.g. 1 gives "US",
					// and is written to the contact's entry through ContactStore.
					iso2 = phoneUtil.getRegionCodeForCountryCode(actualNum.getCountryCode());
					ContactStore.updateCountryIso(follower.getContactUri(), phoneNum, iso2);
					// The follower's number is replaced by the member's full original string, not
					// the national number used for matching.
					follower.setPhoneNumber(user.getPhoneNumber());
					follower.setRegStatus(meetupStatus);
					follower.setMeetupId(meetup.getId());
					follower.setJoinedAt(user.getJoinedAt());
					follower.setStatus(-11);
					needToAddMeetupFollowers.add(follower);

					// Keyed by follower uid, so if several members match the same follower, the
					// last one's photo path and nickname win.
					photoPaths.put(follower.getUid(), user.getPhotoPath());
					nicks.put(follower.getUid(), user.getNickname());

					break;
				}
			}
		}

		logger.debug("copyFromSignallingToApp1 " + needToAddMeetupFollowers);
		return mdMeetup;
	}

	public static String joinQuoted(List<String> array) {
		StringBuilder sb = new StringBuilder();

		if (array != null && array.size() > 0) {
			sb.append("'");
			sb.append(array.get(0));
			sb.append("'");

			for (int i = 1; i < array.size(); i++) {
				sb.append(",'");
				sb.append(array.get(i));
				sb.append("'");
			}
		}

		return sb.toString();
	}

	public static String joinUserNames(final List<? extends User> users,
			boolean firstNameOnly) {
		if (!users.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append(AvatarUtils.getDisplayName(users.get(0), firstNameOnly));
			for (int i = 1, max = users.size(); i < max; i++) {
				sb.append(", ").append(
						AvatarUtils.getDisplayName(users.get(i), firstNameOnly));
			}

			return sb.toString();
		} else {
			return "";
		}
	}

	public static String joinIds(int[] array) {
		StringBuilder sb = new StringBuilder();

		if (array != null && array.length > 0) {
			sb.append(array[0]);

			for (int i = 1; i < array.length; i++) {
				sb.append(",");
				sb.append(array[i]);
			}
		}

		return sb.toString();
	}

	/**
	 * Every element must be non-null, because getUid is called on each one. A null or empty
	 * array gives an empty string.
	 */
	public static String joinMemberIds(Participant[] array) {
		logger.debug("array " + Arrays.toString(array));
		StringBuilder sb = new StringBuilder();

		if (array != null && array.length > 0) {
			sb.append(array[0].getUid());

			for (int i = 1; i < array.length; i++) {
				sb.append(",");
				sb.append(array[i].getUid());
			}
		}

		return sb.toString();
	}

	public static String joinIntegers(Integer[] array) {
		StringBuilder sb = new StringBuilder();

		if (array != null && array.length > 0) {
			sb.append(array[0]);

			for (int i = 1; i < array.length; i++) {
				sb.append(",");
				sb.append(array[i]);
			}
		}

		return sb.toString();
	}

	/**
	 * Runs the same matching as convertMeetup on an existing app Meetup, and also copies the
	 * signalling meetup's status into it and marks it synced. A null followers list returns early
	 * before any of that happens.
	 */
	public static void addFollowersToMeetup(cc.alnerex.core.model.Meetup mdMeetup,
			Meetup meetup, List<Follower> followers,
			List<Follower> needToAddMeetupFollowers,
			HashMap<Integer, String> photoPaths, HashMap<Integer, String> nicks) {
		logger.debug("meetup " + mdMeetup + " sMeetup " + meetup + " followers " + followers);

		if (followers == null) {
			logger.debug("no follower need to be added to meetup");
			return;
		}

		MeetupUser[] members = meetup.getMembers();
		if (members == null) {
			throw new IllegalArgumentException(
					"should not pass SMeetup without members to this method");
		}

		// Applied only after both guards pass, so an early return or exception leaves mdMeetup
		// unchanged.
		mdMeetup.setFavourite(meetup.getStatus()); // update status of meetup
		mdMeetup.setSync(true);

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber actualNum = new Phonenumber.PhoneNumber();

		int meetupStatus;
		String iso2;
		String phoneNum;
		for (MeetupUser user : members) {
			try {
				actualNum.clear();
				phoneUtil.parse(user.getPhoneNumber(), null, actualNum);
				phoneNum = Long.toString(actualNum.getNationalNumber());
			} catch (NumberParseException e) {
				e.printStackTrace();
				phoneNum = user.getPhoneNumber();
			}

			if (user.getStatus() == 1) {
				meetupStatus = 1;
			} else {
				meetupStatus = -1;
			}

			for (Follower follower : followers) {
				if (follower.getPhoneNumber().endsWith(phoneNum)) {
					iso2 = phoneUtil.getRegionCodeForCountryCode(actualNum.getCountryCode());
					ContactStore.updateCountryIso(follower.getContactUri(), phoneNum, iso2);
					follower.setPhoneNumber(user.getPhoneNumber());
					follower.setRegStatus(meetupStatus);
					follower.setMeetupId(meetup.getId());
					follower.setJoinedAt(user.getJoinedAt());
					follower.setStatus(-11);
					needToAddMeetupFollowers.add(follower);

					photoPaths.put(follower.getUid(), user.getPhotoPath());
					nicks.put(follower.getUid(), user.getNickname());

					break;
				}
			}
		}
	}

	/**
	 * Same matching routine, but it works on an explicit member array and changes nothing on
	 * mdMeetup itself. The meetup id given to followers comes from mdMeetup rather than from a
	 * signalling meetup.
	 */
	public static void addFollowersToMeetupMembers(cc.alnerex.core.model.Meetup mdMeetup,
			MeetupUser[] users, List<Follower> followers,
			List<Follower> needToAddMeetupFollowers, HashMap<Integer, String> photoPaths,
			HashMap<Integer, String> nicks) {
		logger.debug("meetup " + mdMeetup + " users " + Arrays.toString(users)
				+ " followers " + followers);

		if (followers == null) {
			logger.debug("no follower need to be added to meetup");
			return;
		}

		if (users == null) {
			throw new IllegalArgumentException(
					"should not pass SMeetup without members to this method");
		}

		PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
		Phonenumber.PhoneNumber actualNum = new Phonenumber.PhoneNumber();

		int meetupStatus;
		String iso2;
		String phoneNum;
		for (MeetupUser user : users) {
			try {
				actualNum.clear();
				phoneUtil.parse(user.getPhoneNumber(), null, actualNum);
				phoneNum = Long.toString(actualNum.getNationalNumber());
			} catch (NumberParseException e) {
				e.printStackTrace();
				phoneNum = user.getPhoneNumber();
			}

			if (user.getStatus() == 1) {
				meetupStatus = 1;
			} else {
				meetupStatus = -1;
			}

			for (Follower follower : followers) {
				if (follower.getPhoneNumber().endsWith(phoneNum)) {
					iso2 = phoneUtil.getRegionCodeForCountryCode(actualNum.getCountryCode());
					ContactStore.updateCountryIso(follower.getContactUri(), phoneNum, iso2);
					follower.setPhoneNumber(user.getPhoneNumber());
					follower.setRegStatus(meetupStatus);
					// mdMeetup.getMeetupId() is the only meetup id available here, since no
					// signalling Meetup is passed in.
					follower.setMeetupId(mdMeetup.getMeetupId());
					follower.setJoinedAt(user.getJoinedAt());
					follower.setStatus(-11);
					needToAddMeetupFollowers.add(follower);

					photoPaths.put(follower.getUid(), user.getPhotoPath());
					nicks.put(follower.getUid(), user.getNickname());

					break;
				}
			}
		}
	}

	// puts the given profiles in front of the meetup's existing members
	public static void addMembersToMeetup(UserProfile[] users, Meetup meetup) {
		// The existing member array must be non-null, because its length sizes the new array.
		MeetupUser[] oldSMembers = meetup.getMembers();
		MeetupUser[] newSMembers = new MeetupUser[users.length + oldSMembers.length];

		for (int i = 0; i < users.length; i++) {
			newSMembers[i] = new MeetupUser();
			newSMembers[i].setNickname(users[i].getNickname());
			newSMembers[i].setPhotoPath(users[i].getPhotoPath());
			newSMembers[i].setJoinedAt(users[i].getJoinedAt());
			newSMembers[i].setPhoneNumber(users[i].getPhoneNumber());
			newSMembers[i].setStatus(users[i].getStatus());
		}

		// Example: 2 profiles and 3 old members give a 5-slot array, with the new members at
		// indices 0 and 1 and the old ones shifted to 2 through 4.
		System.arraycopy(oldSMembers, 0, newSMembers, users.length, oldSMembers.length);

		meetup.setMembers(newSMembers);
	}

	/**
	 * Session users with role 2 or 3 are all included, and of the other users only the host is
	 * kept. Output order follows the session's user order.
	 */
	public static Participant[] toAppMembers(Follower owner, Session sSession) {
		Follower localFollower;
		int uid = owner.getUid();

		logger.debug("copyFromSignallingToApp " + sSession + " " + uid);
		String meetupId = sSession.getMeetupId();
		String sessionId = sSession.getSessionId();
		SessionUser[] users = sSession.getUsers();

		if (users == null) {
			throw new IllegalArgumentException(
					"should not pass SSession without members to this method");
		}

		List<Participant> appMembers = new ArrayList<Participant>();
		for (SessionUser user : users) {
			// A user with a role other than 2 or 3 is dropped unless it is the host.
			if (user.getRole() != 2 && user.getRole() != 3) {
				// only the host is taken from the remaining users
				if (user.getUserId() == sSession.getHostId()) {
					// The owner is used directly instead of looked up, so the local user always
					// resolves even if it has no follower row for this meetup.
					if (user.getUserId() != uid) {
						localFollower = MeetupDataHelper
								.getFollowerByIdAndMeetup(user.getUserId(), meetupId);
					} else {
						localFollower = owner;
					}

					// No local follower: a placeholder carries only the session user id, a fixed
					// resource URI and the user's session role, so a host placeholder keeps its
					// own role rather than 2.
					if (localFollower == null) {
						logger.warn("can't find follower in local for SSesionUser "
								+ user + " " + meetupId);
						appMembers.add(new Participant(uid, sessionId, user
								.getUserId(), 0, null, null, null, null, null,
								"android.resource://cc.alnerex/2131231011", user.getRole(),
								user.getIndex()));
					} else {
						// A host found locally is always recorded with role 2, whatever role the
						// session reports.
						appMembers
								.add(new Participant(uid, localFollower,
										2, user.getIndex()));
					}
				}
			} else {
				if (user.getUserId() != uid) {
					localFollower = MeetupDataHelper
							.getFollowerByIdAndMeetup(user.getUserId(), meetupId);
				} else {
					localFollower = owner;
				}

				if (localFollower == null) {
					logger.warn("can't find follower in local for SSesionUser "
							+ user + " " + meetupId);
					appMembers.add(new Participant(uid, sessionId, user
							.getUserId(), 0, null, null, null, null, null,
							"android.resource://cc.alnerex/2131231011", user.getRole(),
							user.getIndex()));
				} else {
					appMembers
							.add(new Participant(uid, localFollower,
									user.getRole(), user.getIndex()));
				}
			}
		}

		// Copies the list into an array of exactly the collected size.
		Participant[] participants = new Participant[appMembers.size()];
		for (int i = 0; i < appMembers.size(); i++) {
			participants[i] = appMembers.get(i);
		}

		return participants;
	}

	/**
	 * Collects only role 2 and 3 users other than the owner, then appends the owner itself. The
	 * followers argument is only logged.
	 */
	public static Participant[] toAppMembersWithFollowers(Follower owner, Session sSession,
			List<Follower> followers) {
		logger.debug("sSession " + sSession + " followers " + followers);
		Follower localFollower;
		int uid = owner.getUid();
		String sessionId = sSession.getSessionId();
		SessionUser[] users = sSession.getUsers();

		if (users == null) {
			throw new IllegalArgumentException(
					"should not pass SSession without members to this method");
		}

		List<Participant> appMembers = new ArrayList<Participant>();

		for (SessionUser user : users) {
			if (user.getRole() == 2
					|| user.getRole() == 3) {
				// The owner is skipped here because it is added once at the end, which keeps it
				// from appearing twice.
				if (user.getUserId() != uid) {

					localFollower = MeetupDataHelper
							.getFollowerByIdAndMeetup(user.getUserId(), sSession.getMeetupId());

					if (localFollower == null) {
						logger.warn("can't find follower in local for SSesionUser "
								+ user + " " + sSession.getMeetupId());
						appMembers.add(new Participant(uid, sessionId, user.getUserId(), 0,
								null, null, null, null, null,
								"android.resource://cc.alnerex/2131231011",
								user.getRole(), user.getIndex()));
					} else {
						appMembers.add(new Participant(uid, localFollower, user
								.getRole(), user.getIndex()));
					}
				}
			}
		}

		// The owner is always last, with role 2 and index 0, even if it is not among the session
		// users.
		appMembers.add(new Participant(uid, owner, 2, (short) 0));

		Participant[] members = new Participant[appMembers.size()];
		for (int i = 0; i < appMembers.size(); i++) {
			members[i] = appMembers.get(i);
		}

		return members;
	}

	/**
	 * Includes every session user regardless of role. users must be non-null because there is no
	 * guard here.
	 */
	public static Participant[] toAppMembersFlagged(Follower owner, Session sSession,
			boolean strange) {
		SessionUser[] users = sSession.getUsers();
		logger.debug("copyFromSignallingToApp5 " + sSession);
		Follower localFollower;

		List<Participant> appMembers = new ArrayList<Participant>();
		int uid = owner.getUid();
		String sessionId = sSession.getSessionId();
		for (SessionUser user : users) {
			// The owner again resolves to the passed object rather than a lookup.
			if (user.getUserId() != uid) {
				localFollower = MeetupDataHelper.getFollowerByIdAndMeetup(
						user.getUserId(), sSession.getMeetupId());
			} else {
				localFollower = owner;
			}

			if (localFollower == null) {
				logger.warn("can't find follower in local for SSesionUser "
						+ user + " " + sSession.getMeetupId());
				appMembers.add(new Participant(uid, sessionId, user.getUserId(), 0,
						null, null, null, null, null,
						"android.resource://cc.alnerex/2131231011",
						user.getRole(), user.getIndex()));
			} else {

				// When strange is true, a locally found host is forced to role 2; otherwise every
				// found user keeps its session role.
				if (user.getUserId() == sSession.getHostId()) {
					appMembers.add(new Participant(uid, localFollower,
							strange ? 2
									: user.getRole(), user.getIndex()));
				} else {
					appMembers.add(new Participant(uid, localFollower, user
							.getRole(), user.getIndex()));
				}
			}
		}

		Participant[] participants = new Participant[appMembers.size()];
		for (int i = 0; i < appMembers.size(); i++) {
			participants[i] = appMembers.get(i);
		}

		logger.debug("copyFromSignallingToApp5 done");
		return participants;
	}

	/**
	 * Matches the given followers to role 2 or 3 session users by uid, without any store lookup,
	 * then appends the owner.
	 */
	public static Participant[] toAppMembersFromUsers(Follower owner, SessionUser[] users,
			List<Follower> followers) {
		logger.debug("users " + Arrays.toString(users) + " followers " + followers);

		if (followers == null) {
			logger.debug("no follower need to be added to meetup");
			// Callers get null rather than an empty array when followers is null.
			return null;
		}

		if (users == null) {
			throw new IllegalArgumentException(
					"should not pass null pointer to this method");
		}

		// The expected shape is one session user per follower plus the owner. A mismatch is only
		// logged, and conversion goes on with what matches.
		if (users.length - 1 != followers.size()) {
			logger.error("size for SSession(" + users.length + ") or List<Follower>("
					+ followers.size() + ") are not correct");
		}

		int uid = owner.getUid();
		List<Participant> appMembers = new ArrayList<Participant>();

		// The outer loop runs over followers, so output order follows the followers list. Example:
		// users [owner, A role 2, B role 3] with followers [B, A] give [B, A, owner].
		for (Follower follower : followers) {
			for (SessionUser user : users) {
				if ((user.getRole() == 2
						|| user.getRole() == 3)
						&& user.getUserId() != uid
						&& follower.getUid() == user.getUserId()) {
					appMembers.add(new Participant(uid, follower, user.getRole(), user
							.getIndex()));
				}
			}
		}

		// As in toAppMembersWithFollowers, the owner goes last with role 2 and index 0.
		appMembers.add(new Participant(uid, owner, 2, (short) 0));
		Participant[] participants = new Participant[appMembers.size()];
		for (int i = 0; i < appMembers.size(); i++) {
			participants[i] = appMembers.get(i);
		}

		return participants;
	}
}
