/*
 * Carries the ticket count and the last Facebook and Twitter share dates returned after entering a
 * draw; DrawModel.Ticket copies all three from it.
 */
package com.renronor.browser.app.models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class EnterTheDrawResponseModel {
    @SerializedName("TicketsAmount")
    @Expose
    private Integer TicketsAmount;

    public Date getLastTwitterShareDate() {
        return LastTwitterShareDate;
    }

    public void setLastTwitterShareDate(Date lastTwitterShareDate) {
        LastTwitterShareDate = lastTwitterShareDate;
    }

    public Date getLastFacebookShareDate() {
        return LastFacebookShareDate;
    }

    public void setLastFacebookShareDate(Date lastFacebookShareDate) {
        LastFacebookShareDate = lastFacebookShareDate;
    }

    public Integer getTicketsAmount() {
        return TicketsAmount;
    }

    public void setTicketsAmount(Integer ticketsAmount) {
        TicketsAmount = ticketsAmount;
    }

    @SerializedName("LastTwitterShareDate")
    @Expose
    private Date LastTwitterShareDate ;

    @SerializedName("LastFacebookShareDate")
    @Expose
    private Date LastFacebookShareDate;

    /**
     * This is the only constructor, so code must pass all three values. The arguments run Facebook
     * date, Twitter date, then amount; both dates are Date, so swapping them compiles and silently
     * exchanges the two.
     */
    public EnterTheDrawResponseModel(Date lastFacebookShareDate, Date lastTwitterShareDate,Integer ticketsAmount) {
        LastFacebookShareDate = lastFacebookShareDate;
        LastTwitterShareDate = lastTwitterShareDate;
        TicketsAmount         = ticketsAmount;
    }
}
