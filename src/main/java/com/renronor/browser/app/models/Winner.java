/*
 * A flat winner record with six string fields. It is either copied from
 * PreviousWinnersModel.Winner objects by toWinnerList or filled through the constructor and
 * setters. The no-argument constructor leaves every field null so setters can fill them.
 */
package com.renronor.browser.app.models;

import java.util.ArrayList;
import java.util.List;

public class Winner {
    private String UserId;
    private String UserName;
    private String PrizeTitle;
    private String PrizeDescription;
    private String PrizeImageUrl;
    private String ImageUrl;

    public Winner() {
    }

    /**
     * The parameters follow alphabetical order, not the order in which the fields are declared.
     * All are Strings, so swapped arguments compile without error.
     */
    public Winner(String imageUrl, String prizeDescription, String prizeImageUrl, String prizeTitle, String userId, String userName) {
        ImageUrl = imageUrl;
        PrizeDescription = prizeDescription;
        PrizeImageUrl = prizeImageUrl;
        PrizeTitle = prizeTitle;
        UserId = userId;
        UserName = userName;
    }

    /**
     * Copies each source winner, field by field, into a new list in the same order. An empty list
     * gives an empty list, and a null list throws NullPointerException from the loop.
     */
    public static List<Winner> toWinnerList(List<PreviousWinnersModel.Winner> winners) {
        List<Winner> list = new ArrayList<>();
        for (PreviousWinnersModel.Winner winner : winners) {
            list.add(new Winner(winner.getImageUrl(), winner.getPrizeDescription(), winner.getPrizeImageUrl(), winner.getPrizeTitle(), winner.getUserId(), winner.getUserName()));
        }
        return list;
    }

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

    public String getPrizeImageUrl() {
        return PrizeImageUrl;
    }

    public void setPrizeImageUrl(String prizeImageUrl) {
        PrizeImageUrl = prizeImageUrl;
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
}
