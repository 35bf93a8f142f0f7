/*
 * Receives dashboard data for display: rewards as a list, the ticket maximum as an Integer, and
 * other figures as ready-made strings.
 */
package com.renronor.browser.app.fragments.club.interfaces;

import com.renronor.browser.app.models.Reward;

import java.util.List;

public interface DashboardInterface {
    void setRewards(List<Reward>rewards);
    void setTickets(String tickets);
    void setMaxTickets(Integer maxTickets);
    void setDonated(String donated);
    void setConfirmed(String confirmed);
    void setPending(String pending);
}
