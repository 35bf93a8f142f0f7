/*
 * Holds one draw as read from JSON by Gson: its id, end date, prize title and image, ticket
 * limits, the user's ticket state in the nested Ticket, and reward and pause values in the nested
 * DrawSettings. Each field carries a @SerializedName key, so JSON names and Java names can differ.
 * Ticket state comes from one of two sources: the draw JSON, or an EnterTheDrawResponseModel that
 * setDrawTicket turns into a fresh Ticket. Because the class is Serializable, Java serialization
 * also writes the nested objects.
 */
package com.renronor.browser.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class DrawModel implements Serializable {
    @SerializedName("EndDate")
    @Expose
    private Date endDate;

    @SerializedName("PrizeTitle")
    @Expose
    private String prizeTitle;

    @SerializedName("Ticket")
    @Expose
    private Ticket ticket;

    /**
     * Boxed Integer, so a draw whose JSON lacks MaxTickets reads as null rather than 0, and
     * unboxing it without a check throws NullPointerException; the same holds for
     * maxShoppingReward.
     */
    @SerializedName("MaxTickets")
    @Expose
    private Integer maxTickets;

    @SerializedName("MaxShoppingReward")
    @Expose
    private Integer maxShoppingReward;

    @SerializedName("ImageUrl")
    @Expose
    private String imageUrl;

    @SerializedName("DrawSettings")
    @Expose
    private DrawSettings drawSettings;

    @SerializedName("DrawId")
    @Expose
    private String drawId;

    public String getPrizeTitle() {
        return prizeTitle;
    }

    public void setPrizeTitle(String prizeTitle) {
        this.prizeTitle = prizeTitle;
    }

    public Ticket getTicket() {
        return ticket;
    }

    public void setTicket(Ticket ticket) {
        this.ticket = ticket;
    }

    public Integer getMaxTickets() {
        return maxTickets;
    }

    public void setMaxTickets(Integer maxTickets) {
        this.maxTickets = maxTickets;
    }

    public Integer getMaxShoppingReward() {
        return maxShoppingReward;
    }

    public void setMaxShoppingReward(Integer maxShoppingReward) {
        this.maxShoppingReward = maxShoppingReward;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public DrawSettings getDrawSettings() {
        return drawSettings;
    }

    public void setDrawSettings(DrawSettings drawSettings) {
        this.drawSettings = drawSettings;
    }

    /**
     * Replaces the whole ticket rather than updating it. For example, a response with
     * TicketsAmount 3 and no share dates gives a ticket of 3 with null share dates, even if the
     * old ticket had dates.
     */
    public void setDrawTicket(EnterTheDrawResponseModel enterTheDrawResponseModel) {
        setTicket(new Ticket(enterTheDrawResponseModel));
    }


    /**
     * Non-static inner class, so each Ticket keeps a hidden reference to the DrawModel that
     * created it, and serializing a Ticket also writes that DrawModel.
     */
    public class Ticket implements Serializable {

        @SerializedName("TicketsAmount")
        @Expose
        private Integer ticketsAmount;

        public Integer getTicketsAmount() {
            return ticketsAmount;
        }

        public void setTicketsAmount(Integer ticketsAmount) {
            this.ticketsAmount = ticketsAmount;
        }
        @SerializedName("LastFacebookShareDate")
        @Expose
        private Date lastFacebookShareDate;

        public Date getLastFacebookShareDate() {
            return lastFacebookShareDate;
        }

        public void setLastFacebookShareDate(Date lastFacebookShareDate) {
            this.lastFacebookShareDate = lastFacebookShareDate;
        }

        @SerializedName("LastTwitterShareDate")
        @Expose
        private Date lastTwitterShareDate;

        public Date getLastTwitterShareDate() {
            return lastTwitterShareDate;
        }

        public void setLastTwitterShareDate(Date lastTwitterShareDate) {
            this.lastTwitterShareDate = lastTwitterShareDate;
        }

        /**
         * A null response is accepted and leaves all three fields null, so setDrawTicket(null)
         * still gives a non-null Ticket.
         */
        public Ticket(EnterTheDrawResponseModel enterTheDrawResponseModel) {
            if ( enterTheDrawResponseModel != null) {
                this.lastFacebookShareDate = enterTheDrawResponseModel.getLastFacebookShareDate();
                this.lastTwitterShareDate  = enterTheDrawResponseModel.getLastTwitterShareDate();
                this.ticketsAmount         = enterTheDrawResponseModel.getTicketsAmount();
            }
        }
    }

    /**
     * Each value is a boxed Integer and is null when its key is missing from the JSON. Like
     * Ticket, this is an inner class bound to its enclosing DrawModel.
     */
    public class DrawSettings implements Serializable {

        @SerializedName("FacebookSharePauseDays")
        @Expose
        private Integer facebookSharePauseDays;

        @SerializedName("InviteFriendReward")
        @Expose
        private Integer inviteFriendReward;

        @SerializedName("NewAppReward")
        @Expose
        private Integer newAppReward;

        @SerializedName("TwitterSharePauseDays")
        @Expose
        private Integer twitterSharePauseDays;

        @SerializedName("TwitterShareReward")
        @Expose
        private Integer twitterShareReward;

        @SerializedName("FacebookConnectReward")
        @Expose
        private Integer facebookConnectReward;

        @SerializedName("FacebookShareReward")
        @Expose
        private Integer facebookShareReward;

        public Integer getFacebookShareReward() {
            return facebookShareReward;
        }

        public void setFacebookShareReward(Integer facebookShareReward) {
            this.facebookShareReward = facebookShareReward;
        }
        public Integer getFacebookConnectReward() {
            return facebookConnectReward;
        }

        public void setFacebookConnectReward(Integer facebookConnectReward) {
            this.facebookConnectReward = facebookConnectReward;
        }

        public Integer getFacebookSharePauseDays() {
            return facebookSharePauseDays;
        }

        public void setFacebookSharePauseDays(Integer facebookSharePauseDays) {
            this.facebookSharePauseDays = facebookSharePauseDays;
        }

        public Integer getInviteFriendReward() {
            return inviteFriendReward;
        }

        public void setInviteFriendReward(Integer inviteFriendReward) {
            this.inviteFriendReward = inviteFriendReward;
        }

        public Integer getNewAppReward() {
            return newAppReward;
        }

        public void setNewAppReward(Integer newAppReward) {
            this.newAppReward = newAppReward;
        }

        public Integer getTwitterSharePauseDays() {
            return twitterSharePauseDays;
        }

        public void setTwitterSharePauseDays(Integer twitterSharePauseDays) {
            this.twitterSharePauseDays = twitterSharePauseDays;
        }

        public Integer getTwitterShareReward() {
            return twitterShareReward;
        }

        public void setTwitterShareReward(Integer twitterShareReward) {
            this.twitterShareReward = twitterShareReward;
        }

    }

    /**
     * Returns the stored Date object itself, so changing it changes this model. How it was parsed
     * depends on the date format of the Gson instance used.
     */
    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getDrawId() {
        return drawId;
    }

    public void setDrawId(String drawId) {
        this.drawId = drawId;
    }
}
