/*
 * Describes a draw and its outcome as read by Gson: the draw id and image, whether it has been
 * drawn, whether winner details were sent, and a nested Winner with the user and prize. Winner is
 * a non-static inner class, so each one is tied to the DrawPreviousModel that holds it, and
 * serializing it also writes that outer object.
 */
package com.renronor.browser.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class DrawPreviousModel implements Serializable {

    @SerializedName("DrawId")
    @Expose
    private String drawId;

    @SerializedName("Winner")
    @Expose
    private Winner winner;

    /**
     * Boxed Boolean, null when IsDrawn is missing; unboxing null in a condition throws
     * NullPointerException, so check it first. The same applies to winnerDetailsSent.
     */
    @SerializedName("IsDrawn")
    @Expose
    private Boolean isDrawn;

    @SerializedName("ImageUrl")
    @Expose
    private String imageUrl;

    @SerializedName("WinnerDetailsSent")
    @Expose
    private Boolean winnerDetailsSent;

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public Winner getWinner() {
        return winner;
    }

    public void setWinner(Winner winner) {
        this.winner = winner;
    }

    public Boolean getIsDrawn() {
        return isDrawn;
    }

    public void setIsDrawn(Boolean isDrawn) {
        this.isDrawn = isDrawn;
    }


    /**
     * Its ImageUrl is separate from the draw's own ImageUrl, because both come from keys named
     * ImageUrl at different nesting levels. Unlike PreviousWinnersModel.Winner, it has no
     * PrizeImageUrl.
     */
    public class Winner implements Serializable {

        @SerializedName("UserId")
        @Expose
        private String userId;

        @SerializedName("UserName")
        @Expose
        private String userName;

        @SerializedName("ImageUrl")
        @Expose
        private String imageUrl;

        @SerializedName("PrizeTitle")
        @Expose
        private String prizeTitle;

        @SerializedName("PrizeDescription")
        @Expose
        private String prizeDescription;

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getPrizeDescription() {
            return prizeDescription;
        }

        public void setPrizeDescription(String prizeDescription) {
            this.prizeDescription = prizeDescription;
        }

        public String getPrizeTitle() {
            return prizeTitle;
        }

        public void setPrizeTitle(String prizeTitle) {
            this.prizeTitle = prizeTitle;
        }

        public String getUserId() {
            return userId;
        }

        public void setUserId(String userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }
    }

    public String getDrawId() {
        return drawId;
    }

    public void setDrawId(String drawId) {
        this.drawId = drawId;
    }

    public Boolean getWinnerDetailsSent() {
        return winnerDetailsSent;
    }

    public void setWinnerDetailsSent(Boolean winnerDetailsSent) {
        this.winnerDetailsSent = winnerDetailsSent;
    }
}
