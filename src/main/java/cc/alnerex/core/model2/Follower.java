/*
 * Extends the user record with a follower row id, meetup id, follow status and join date, linking
 * a user to one meetup. Every constructor sets the inherited fields through User's setters, so
 * blank contact names and contact URIs are stored as empty strings. Equality and hash code are
 * still User's, so followers with the same uid and phone number in different meetups compare
 * equal.
 */
package cc.alnerex.core.model2;

import java.util.Date;

public class Follower extends User {
    private long followerId;
    private String meetupId;
    private int status;
    private Date joinedAt;

    public Follower(long followerId, String meetupId, int uid, int regStatus, String contactName,
                    String phoneNumber, String contactPhotoUri, String contactUri, int status,
                    String nickname, String userPhotoUri) {
        super(phoneNumber, regStatus);
        this.followerId = followerId;
        this.meetupId = meetupId;
        this.status = status;

        // These are set after super because User's two-argument constructor takes only the phone
        // number and registration status.
        super.setUid(uid);
        super.setContactName(contactName);
        super.setContactPhotoUri(contactPhotoUri);
        super.setContactUri(contactUri);
        super.setNickname(nickname);
        super.setUserPhotoUri(userPhotoUri);
    }

    public Follower(User user, String meetupId, int status) {
        // followerId stays 0 and joinedAt stays null on this path.
        super(user.getPhoneNumber(), user.getRegStatus());
        super.setUid(user.getUid());

        super.setContactUri(user.getContactUri());
        super.setContactName(user.getContactName());
        super.setContactPhotoUri(user.getContactPhotoUri());
        super.setNickname(user.getNickname());
        super.setUserPhotoUri(user.getUserPhotoUri());

        setMeetupId(meetupId);
        setStatus(status);
    }

    public Follower(String meetupId, int uid, int regStatus, String contactName, String phoneNumber,
                    String contactPhotoUri, String contactUri, int status, String nickname,
                    String userPhotoUri) {
        // followerId defaults to 0.
        this(0, meetupId, uid, regStatus, contactName, phoneNumber, contactPhotoUri, contactUri,
                status, nickname, userPhotoUri);
    }

    public long getFollowerId() {
        return followerId;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setMeetupId(String meetupId) {
        this.meetupId = meetupId;
    }

    public void setJoinedAt(Date joinedAt) {
        this.joinedAt = joinedAt;
    }

    public String getMeetupId() {
        return meetupId;
    }

    public int getStatus() {
        return status;
    }

    @Override
    public String toString() {
        // joinedAt is not part of this text.
        return "Follower{" +
                super.toString() + ", follower Id=" + followerId +
                ", meetupId=" + meetupId +  ", status=" + status +
                '}';
    }
}
