/*
 * Describes a reward action (display name, key, reward amount and pause days) and decides whether
 * a share reward is on cooldown. getRewards builds the fixed list of five actions from the draw
 * settings. isPaused and getPauseDaysRemaining compare the last Facebook or Twitter share date,
 * taken from a ticket or a draw, against now, counting whole elapsed days. Only the Facebook and
 * Twitter actions can be paused; the others always report no pause and zero days left. roundToDay
 * is a standalone helper that snaps a date to the nearest midnight.
 */
package com.renronor.browser.app.models;

import com.renronor.browser.app.support.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class Reward {
    /**
     * These keys are matched against apiName case-insensitively.
     */
    public static String FACEBOOK_SHARE_REWARD = "FacebookShareReward";
    public static String TWITTER_SHARE_REWARD = "TwitterShareReward";
    public static String GET_PC_EXTENSION_REWARD = "PCExtensionReward";
    public static String SMS_SHARE_REWARD = "SMSShareReward";
    public static String INVITE_FRIENDS_REWARD = "InviteFriendsReward";

    private String name;
    private String apiName;
    /**
     * reward is the amount granted for the action, and pauseDays is the cooldown after a share;
     * pauseDays stays 0 wherever getRewards doesn't set it.
     */
    private int reward;
    private int pauseDays;

    public String getApiName() {
        return apiName;
    }

    public void setApiName(String apiName) {
        this.apiName = apiName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPauseDays() {
        return pauseDays;
    }

    public void setPauseDays(int pauseDays) {
        this.pauseDays = pauseDays;
    }

    public int getReward() {
        return reward;
    }

    public void setReward(int reward) {
        this.reward = reward;
    }

    /**
     * apiName must be set, since it is dereferenced. A null ticket or a missing share date means
     * the reward is not paused.
     */
    public boolean isPaused(DrawModel.Ticket ticket) {
        boolean isPaused = false;
        if (ticket != null) {
            if (getApiName().equalsIgnoreCase(FACEBOOK_SHARE_REWARD)) {
                Date lastShare = ticket.getLastFacebookShareDate();
                if (lastShare != null) {
                    int pauseDays = getPauseDays();
                    long ms = Utils.getNowTimeInUTC() - lastShare.getTime();
                    // TimeUnit.convert truncates toward zero, so 1.9 days counts as 1. With
                    // pauseDays 3, after 1.5 days 3 - 1 = 2 > 0, so the reward is paused; after
                    // 3.2 days 3 - 3 = 0, so it is not. A share date in the future gives a
                    // difference of 0 or less, so the reward stays paused.
                    long daysDiff = TimeUnit.DAYS.convert(ms, TimeUnit.MILLISECONDS);

                    if (pauseDays - daysDiff > 0) {
                        isPaused = true;
                    }
                }
            } else if (getApiName().equalsIgnoreCase(TWITTER_SHARE_REWARD)) {
                // Same rule as the Facebook branch, using the Twitter share date.
                Date lastShare = ticket.getLastTwitterShareDate();
                int pauseDays = getPauseDays();
                if (lastShare != null) {
                    long ms = Utils.getNowTimeInUTC() - lastShare.getTime();
                    long daysDiff = TimeUnit.DAYS.convert(ms, TimeUnit.MILLISECONDS);

                    if (pauseDays - daysDiff > 0) {
                        isPaused = true;
                    }
                }
            }
        }
        return isPaused;
    }

    /**
     * drawSettings must be non-null. The order is fixed: Facebook, Twitter, PC extension, SMS,
     * email invite. Only the two share actions take pause days from drawSettings. The PC extension
     * and SMS actions have a fixed reward of 5, and they and the email invite all keep pause days
     * at 0.
     */
    public static List<Reward> getRewards(DrawModel.DrawSettings drawSettings) {
        List<Reward> rewardActions = new ArrayList<>();
        Reward shareOnFacebook = new Reward();
        shareOnFacebook.setApiName(FACEBOOK_SHARE_REWARD);
        shareOnFacebook.setName("Share on Facebook");
        shareOnFacebook.setPauseDays(drawSettings.getFacebookSharePauseDays());
        shareOnFacebook.setReward(drawSettings.getFacebookShareReward());
        rewardActions.add(shareOnFacebook);

        Reward shareOnTwitter = new Reward();
        shareOnTwitter.setApiName(TWITTER_SHARE_REWARD);
        shareOnTwitter.setName("Share on Twitter");
        shareOnTwitter.setPauseDays(drawSettings.getTwitterSharePauseDays());
        shareOnTwitter.setReward(drawSettings.getTwitterShareReward());
        rewardActions.add(shareOnTwitter);

        Reward getPCExtension = new Reward();
        getPCExtension.setApiName(GET_PC_EXTENSION_REWARD);
        getPCExtension.setName("Get PC Extension");
        getPCExtension.setReward(5);
        rewardActions.add(getPCExtension);

        Reward smsShare = new Reward();
        smsShare.setApiName(SMS_SHARE_REWARD);
        smsShare.setName("Invite Friends SMS");
        smsShare.setReward(5);
        rewardActions.add(smsShare);

        Reward inviteFriends = new Reward();
        inviteFriends.setApiName(INVITE_FRIENDS_REWARD);
        inviteFriends.setName("Invite Friends Email");
        inviteFriends.setReward(drawSettings.getInviteFriendReward());
        rewardActions.add(inviteFriends);

        return rewardActions;
    }

    /**
     * Returns pauseDays minus whole elapsed days, e.g. 3 - 1 = 2 after 1.2 days. It becomes 0 or
     * negative once the pause is over, and is 0 for other rewards, null arguments or no recorded
     * share.
     */
    public static int getPauseDaysRemaining(Reward reward, DrawModel drawModel) {
        int daysLeft = 0;

        if (reward != null && drawModel != null) {
            // drawModel.getTicket() must be non-null whenever a Facebook or Twitter reward is
            // passed. The pause days come from drawModel's settings, not from the reward's own
            // pauseDays field.
            if (reward.getApiName().equalsIgnoreCase(FACEBOOK_SHARE_REWARD)
                    && drawModel.getTicket().getLastFacebookShareDate() != null) {
                int pauseDays = drawModel.getDrawSettings().getFacebookSharePauseDays();
                Date lastShare = drawModel.getTicket().getLastFacebookShareDate();

                long pauseDaysInMilli = TimeUnit.MILLISECONDS.convert(pauseDays, TimeUnit.DAYS);
                long ms = Utils.getNowTimeInUTC() - lastShare.getTime();
                long daysDiff = TimeUnit.DAYS.convert(ms, TimeUnit.MILLISECONDS);
                // millisLeft and the values derived from it feed only the log line. The returned
                // value uses daysDiff, as in isPaused.
                long millisLeft = pauseDaysInMilli - ms;
                long daysLeft2 = (long) Math.ceil(millisLeft / (24 * 3600 * 1000));
                long hoursLeft = TimeUnit.HOURS.convert(millisLeft, TimeUnit.MILLISECONDS);
                long minutesLeft = TimeUnit.MINUTES.convert(millisLeft, TimeUnit.MILLISECONDS);
                long secondsLeft = TimeUnit.SECONDS.convert(millisLeft, TimeUnit.MILLISECONDS);
                Timber.v("FACEBOOK" +
                        " pauseDays: " + pauseDays +
                        " daysDiff: " + daysDiff +
                        " daysLeft: " + daysLeft2 +
                        " hoursLeft: " + hoursLeft +
                        " minutesLeft: " + minutesLeft +
                        " secondsLeft: " + secondsLeft);
                // For example, with pauseDays 3 and 2.4 days since the share, daysDiff is 2, so
                // this returns 1.
                daysLeft = (int) (pauseDays - daysDiff);
            } else if (reward.getApiName().equalsIgnoreCase(TWITTER_SHARE_REWARD)
                    && drawModel.getTicket().getLastTwitterShareDate() != null) {
                int pauseDays = drawModel.getDrawSettings().getTwitterSharePauseDays();

                long pauseDaysInMilli = TimeUnit.MILLISECONDS.convert(pauseDays, TimeUnit.DAYS);
                Date lastShare = drawModel.getTicket().getLastTwitterShareDate();
                long ms = Utils.getNowTimeInUTC() - lastShare.getTime();
                long daysDiff = TimeUnit.DAYS.convert(ms, TimeUnit.MILLISECONDS);
                long millisLeft = pauseDaysInMilli - ms;
                long daysLeft2 = (long) Math.ceil(millisLeft / (24 * 3600 * 1000));
                long hoursLeft = TimeUnit.HOURS.convert(millisLeft, TimeUnit.MILLISECONDS);
                long minutesLeft = TimeUnit.MINUTES.convert(millisLeft, TimeUnit.MILLISECONDS);
                long secondsLeft = TimeUnit.SECONDS.convert(millisLeft, TimeUnit.MILLISECONDS);
                Timber.v("TWITTER" +
                        " pauseDays: " + pauseDays +
                        " daysDiff: " + daysDiff +
                        " daysLeft: " + daysLeft2 +
                        " hoursLeft: " + hoursLeft +
                        " minutesLeft: " + minutesLeft +
                        " secondsLeft: " + secondsLeft);
                // Same whole-day arithmetic as the Facebook branch.
                daysLeft = (int) (pauseDays - daysDiff);
            }
        }

        return daysLeft;
    }

    /**
     * date must be non-null. The method adds 12 hours and then clears the time of day in the
     * default time zone, so the date snaps to the nearest midnight. For example, 11:00 becomes
     * 23:00 the same day and truncates to that day's midnight, while 13:00 becomes 01:00 the next
     * day and truncates to the next midnight. The result is in epoch milliseconds.
     */
    public static long roundToDay(Date date) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(date);
        gc.add(Calendar.HOUR, 12);
        gc.set(Calendar.HOUR_OF_DAY, 0);
        gc.set(Calendar.MINUTE, 0);
        gc.set(Calendar.SECOND, 0);
        gc.set(Calendar.MILLISECOND, 0);
        return gc.getTime().getTime();
    }
}
