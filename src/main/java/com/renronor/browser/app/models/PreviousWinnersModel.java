/*
 * Holds a list of past winners and a count as read by Gson; each winner names a user, their image,
 * and the prize title, description and image. Count and the Winners list come from separate keys,
 * and nothing here keeps Count equal to the list's size.
 */
package com.renronor.browser.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PreviousWinnersModel {

    @SerializedName("Count")
    @Expose
    private Integer Count;

    /**
     * Starts as an empty list, and stays one when the JSON lacks Winners, because Gson uses the
     * implicit no-argument constructor, which runs this initializer. A JSON null for Winners, or
     * setWinners(null), leaves the field null.
     */
    @SerializedName("Winners")
    @Expose
    private List<Winner> Winners = new ArrayList<Winner>();

    public Integer getCount() {
        return Count;
    }

    public void setCount(Integer count) {
        Count = count;
    }

    public List<Winner> getWinners() {
        return Winners;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through getWinners.
     */
    public void setWinners(List<Winner> winners) {
        Winners = winners;
    }

    /**
     * Non-static inner class tied to its enclosing model; compared with DrawPreviousModel.Winner,
     * it adds PrizeImageUrl.
     */
    public class Winner {
        @SerializedName("UserId")
        @Expose
        private String UserId;

        @SerializedName("UserName")
        @Expose
        private String UserName;

        @SerializedName("ImageUrl")
        @Expose
        private String ImageUrl;

        @SerializedName("PrizeTitle")
        @Expose
        private String PrizeTitle;

        @SerializedName("PrizeDescription")
        @Expose
        private String PrizeDescription;

        /**
         * Kept separate from ImageUrl above; the two come from different keys.
         */
        @SerializedName("PrizeImageUrl")
        @Expose
        private String PrizeImageUrl;

        public String getImageUrl() {
            return ImageUrl;
        }

        public void setImageUrl(String imageUrl) {
            ImageUrl = imageUrl;
        }

        public String getPrizeDescription() {
            return PrizeDescription;
        }

        public void setPrizeDescription(String prizeDescription) {
            PrizeDescription = prizeDescription;
        }

        public String getPrizeTitle() {
            return PrizeTitle;
        }

        public void setPrizeTitle(String prizeTitle) {
            PrizeTitle = prizeTitle;
        }

        public String getUserId() {
            return UserId;
        }

        public void setUserId(String userId) {
            UserId = userId;
        }

        public String getUserName() {
            return UserName;
        }

        public void setUserName(String userName) {
            UserName = userName;
        }

        public String getPrizeImageUrl() {
            return PrizeImageUrl;
        }

        public void setPrizeImageUrl(String prizeImageUrl) {
            PrizeImageUrl = prizeImageUrl;
        }
    }
}
