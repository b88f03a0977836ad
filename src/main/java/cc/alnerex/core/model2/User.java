/*
 * Holds a person's identity and contact data as a Serializable value: uid, phone number,
 * registration status, contact name, photo and URI, nickname and user photo. Identity is the uid
 * plus the phone number, which equals and hashCode both use, so the other fields can change
 * without affecting set or map lookups. The setters for contact name and contact URI turn blank
 * input into an empty string, though the full constructor stores what it is given.
 */
package cc.alnerex.core.model2;

import cc.alnerex.util.PhoneUtils;

import java.io.Serializable;

public class User implements Serializable {
    private static final long serialVersionUID = 8581465291125247773L;

    private int uid;
    /**
     * Starts as an empty string; the two-argument constructor leaves it so, while the full
     * constructor may overwrite it with null.
     */
    private String contactName = "";
    private String phoneNumber;
    private String contactPhotoUri;
    private String contactUri;
    private int regStatus = 0;
    private String nickname;
    private String userPhotoUri;

    public User(int uid, int regStatus, String phoneNumber, String contactName,
                String contactPhotoUri, String contactUri, String nickname, String userPhotoUri) {
        this.uid = uid;
        this.regStatus = regStatus;
        this.phoneNumber = phoneNumber;
        this.contactName = contactName;
        this.contactPhotoUri = contactPhotoUri;
        this.contactUri = contactUri;
        this.nickname = nickname;
        this.userPhotoUri = userPhotoUri;
    }

    /**
     * Every other field keeps its default: uid 0, contactName "" and null for the rest.
     */
    public User(String phoneNumber, int regStatus) {
        this.phoneNumber = phoneNumber;
        this.regStatus = regStatus;
    }


    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setUserPhotoUri(String userPhotoUri) {
        this.userPhotoUri = userPhotoUri;
    }

    public void setContactPhotoUri(String contactPhotoUri) {
        this.contactPhotoUri = contactPhotoUri;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setContactName(String contactName) {
        // Input that PhoneUtils.isBlank accepts is stored as an empty string.
        this.contactName = PhoneUtils.isBlank(contactName) ? "" : contactName;
    }

    public void setRegStatus(int regStatus) {
        this.regStatus = regStatus;
    }

    public void setContactUri(String contactUri) {
        this.contactUri = PhoneUtils.isBlank(contactUri) ? "" : contactUri;
    }

    public int getUid() {
        return uid;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getContactUri() {
        return contactUri;
    }

    public String getContactPhotoUri() {
        return contactPhotoUri;
    }

    public String getContactName() {
        return contactName;
    }

    public String getNickname() {
        return nickname;
    }

    public String getUserPhotoUri() {
        return userPhotoUri;
    }

    public int getRegStatus() {
        return regStatus;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }

        if (!(obj instanceof User)) {
            return false;
        }

        User other = (User) obj;
        // Only uid and phone number decide equality; two users with the same uid and number but
        // different contact names are equal.
        if (uid != other.uid || !PhoneUtils.equalsNullSafe(phoneNumber, other.getPhoneNumber())) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes the same two fields that equals uses: uid 5 gives 37 * (37 * 17 + 5) = 23458, plus
        // the phone number's hash.
        int hash = 17;
        hash = 37 * hash + uid;
        hash = 37 * hash + PhoneUtils.hashCodeOf(phoneNumber);

        return hash;
    }

    public boolean isRegistered() {
        // Status 1 is the only registered value.
        return regStatus == 1;
    }

    @Override
    public String toString() {
        StringBuilder sb;
        if ("standalone".equals("okcall")) {
            sb = new StringBuilder();
            sb.append("User{");
            sb.append("uid=");
            sb.append(uid);
            sb.append(", regStatus='");
            sb.append(regStatus);
            sb.append('\'');
            sb.append(", contactName='");
            sb.append(contactName);
            sb.append('\'');
            sb.append(", phoneNumber='");
            sb.append(phoneNumber);
            sb.append('\'');
            sb.append(", contactPhotoUri='");
            sb.append(contactPhotoUri);
            sb.append('\'');
            sb.append(", contactUri='");
            sb.append(contactUri);
            sb.append('\'');
            sb.append(", nickname='");
            sb.append(nickname);
            sb.append('\'');
            sb.append(", userPhotoUri='");
            sb.append(userPhotoUri);
            sb.append('\'');
        } else {
             // This branch builds the output, for example User{uid=42}, because the literal
             // comparison above tests two different fixed strings and is false.
             sb = new StringBuilder();
             sb.append("User{");
             sb.append("uid=");
             sb.append(uid);
         }
        sb.append('}');
        return sb.toString();
    }
}
