/*
 * Holds a user profile that Gson maps to and from JSON through the @SerializedName keys, along
 * with nested notification preferences. NotifSettings wraps ReceiveSettings, which holds two
 * master flags (ReceiveEmail and ReceivePush) and the per-channel EmailSettings and PushSettings
 * objects. NotifSettings' getters combine those flags, and its setters create any missing channel
 * object before writing to it. Every class here is Serializable, and the nested ones are inner
 * classes, so each nested instance keeps a reference to its enclosing object and is serialized
 * along with it.
 */
package com.renronor.browser.app.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

public class ProfileModel implements Serializable {

    @SerializedName("Id")
    String userId;

    @SerializedName("UserName")
    String name;
    @SerializedName("Email")
    @Nullable
    String email;
    @SerializedName("CreatedOn")
    Date registrationDate;
    @SerializedName("Password")
    @Nullable
    String password;
    @SerializedName("ImageUrl")
    String photoUrl;
    @Nullable
    Long facebookId;
    @SerializedName("HasPassword")
    boolean isUserHasPassword;
    @SerializedName("NotifSettings")
    NotifSettings notificationSettings;
    @SerializedName("IsMale")
    Boolean isMale;
    /**
     * Also unannotated, so its JSON key is the field name id. It is separate from userId, which
     * holds the "Id" key.
     */
    Long id;
    @SerializedName("Birthday")
    Date birthday;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Nullable
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    public Date getRegistrationDate() {
        return registrationDate;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * True exactly when facebookId is set. setFacebookId(null) makes it false again.
     */
    public boolean isFacebookUser() {
        return facebookId != null;
    }

    @Nullable
    public Long getFacebookId() {
        return facebookId;
    }

    public void setFacebookId(Long facebookId) {
        this.facebookId = facebookId;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public NotifSettings getNotificationSettings() {
        return notificationSettings;
    }

    public void setNotificationSettings(NotifSettings notificationSettings) {
        this.notificationSettings = notificationSettings;
    }

    public static final String ID = "_id";

    /**
     * Returns the boxed value, which stays null until it is set or deserialized, so callers must
     * check it before unboxing. setMale takes a primitive, so once set the value can't be cleared
     * back to null.
     */
    public Boolean isMale() {
        return isMale;
    }

    public void setMale(boolean male) {
        isMale = male;
    }

    public Date getBirthday() {
        return birthday;
    }

    public void setBirthday(Date birthday) {
        this.birthday = birthday;
    }

    /**
     * The flag comes only from the HasPassword key and no setter changes it, so calling
     * setPassword leaves it as it was.
     */
    public boolean isUserHasPassword() {
        return isUserHasPassword;
    }

    public class NotifSettings implements Serializable {
        @SerializedName("ReceiveSettings")
        private ReceiveSettings receiveSettings = new ReceiveSettings();

        /**
         * Requires both the commission flag and the ReceiveEmail master flag. The null check
         * covers deserialized JSON that holds null for Email.
         */
        public boolean isEmailNotifyCommission() {
            return receiveSettings.emailSettings != null && receiveSettings.emailSettings.isCommissionImport
                    && receiveSettings.isEmailNotifyingEnabled;
        }

        /**
         * Unlike the commission getter, this reads only the draw-tickets flag, so it can return
         * true while the ReceiveEmail master flag is false.
         */
        public boolean isEmailNotifyDrawTickets() {
            return receiveSettings.emailSettings != null && receiveSettings.emailSettings.isEarnDrawTickets;
        }

        /**
         * Reads the push CommissionImport flag; the ReceivePush master flag set below is not
         * consulted here.
         */
        public boolean isPushesEnabled() {
            return receiveSettings.pushSettings != null && receiveSettings.pushSettings.isCommissionImport;
        }

        /**
         * Creates EmailSettings when it is missing, then writes the flag. Turning the flag on also
         * sets the ReceiveEmail master flag, while turning it off leaves the master flag
         * unchanged. For example, calling this with true and then false leaves the master flag
         * true, so the draw-tickets setting still counts for the commission getter's master check.
         */
        public void setEmailCommissionNotifying(boolean emailCommissionNotifying) {
            if (receiveSettings.emailSettings == null) {
                // EmailSettings is an inner class of ReceiveSettings, so it must be created
                // through a ReceiveSettings instance.
                receiveSettings.emailSettings = receiveSettings.new EmailSettings();
            }
            receiveSettings.emailSettings.isCommissionImport = emailCommissionNotifying;
            if (emailCommissionNotifying) {
                receiveSettings.isEmailNotifyingEnabled = emailCommissionNotifying;
            }
        }

        public void setEmailDrawTicketsNotifying(boolean emailDrawTicketsNotifying) {
            if (receiveSettings.emailSettings == null) {
                receiveSettings.emailSettings = receiveSettings.new EmailSettings();
            }
            receiveSettings.emailSettings.isEarnDrawTickets = emailDrawTicketsNotifying;
            if (emailDrawTicketsNotifying) {
                receiveSettings.isEmailNotifyingEnabled = emailDrawTicketsNotifying;
            }
        }

        /**
         * Delegates the per-channel flag to ReceiveSettings, which creates PushSettings if needed.
         * Only a true value also sets the ReceivePush master flag.
         */
        public void setPushesEnabled(boolean pushesEnabled) {
            receiveSettings.setPushCommissionImport(pushesEnabled);
            if (pushesEnabled) {
                receiveSettings.isPushesEnabled = pushesEnabled;
            }
        }

        public class ReceiveSettings implements Serializable {
            @SerializedName("ReceiveEmail")
            private boolean isEmailNotifyingEnabled;
            @SerializedName("ReceivePush")
            private boolean isPushesEnabled;
            /**
             * Created eagerly, but deserialized JSON holding null for Email or Push leaves these
             * null, so the accessors above check for null before use.
             */
            @SerializedName(value = "Email")
            protected EmailSettings emailSettings = new EmailSettings();
            @SerializedName(value = "Push")
            protected PushSettings pushSettings = new PushSettings();

            private boolean isEmailCommissionImport() {
                return emailSettings.isCommissionImport;
            }

            private boolean isPushCommissionImport() {
                return pushSettings.isCommissionImport;
            }

            private boolean isEarnDrawTickets() {
                return emailSettings.isEarnDrawTickets;
            }

            /**
             * Creates PushSettings on first use when it is null, then stores the flag.
             */
            public void setPushCommissionImport(boolean pushCommissionImport) {
                if (pushSettings == null) {
                    pushSettings = new PushSettings();
                }
                pushSettings.isCommissionImport = pushCommissionImport;
            }


            private class PushSettings implements Serializable {
                @SerializedName("CommissionImport")
                private boolean isCommissionImport;
            }

            private class EmailSettings implements Serializable {
                @SerializedName("CommissionImport")
                private boolean isCommissionImport;
                @SerializedName("EarnDrawTickets")
                private boolean isEarnDrawTickets;
            }
        }


    }
}
