/*
 * Binds a list of rewards to the rows of a RecyclerView, one inflated item_reward layout per
 * reward. For each row, onBindViewHolder asks the reward whether it is paused, passing the draw's
 * ticket. An active row shows the ticket bonus and posts an OnRewardActionClicked event on the app
 * bus when tapped. A paused row shows the days left and a disabled look. Row backgrounds alternate
 * by position parity in both states.
 */
package com.renronor.browser.app.fragments.club.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.models.DrawModel;
import com.renronor.browser.app.models.Reward;
import com.renronor.browser.app.support.events.dashboard.OnRewardActionClicked;

import java.util.List;

public class RewardsAdapter extends RecyclerView.Adapter<RewardsAdapter.ViewHolder> {
    private List<Reward> items;
    /**
     * May be null; binding then checks pause state against a null ticket.
     */
    private DrawModel draw;
    /**
     * Used only to resolve text colours during binding.
     */
    private Context context;

    public RewardsAdapter(Context context, List<Reward> items, DrawModel draw) {
        this.items = items;
        this.context = context;
        this.draw = draw;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context, not the stored field, so rows pick up the
        // RecyclerView's theme.
        Context context = parent.getContext();

        View v = LayoutInflater.from(context).inflate(R.layout.item_reward, parent, false);

        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final Reward item = items.get(position);

        // Decided once per bind and used to pick one of the two branches below; a null draw is
        // passed to the reward as a null ticket.
        final boolean isPaused = item.isPaused(draw != null ? draw.getTicket() : null);

        holder.tvTitle.setText(item.getName());

        StringBuilder ticketsText = new StringBuilder();
        // Builds the bonus label, e.g. a reward of 5 gives "+5".
        ticketsText.append("+").append(item.getReward());

        // Unpaused state
        if (!isPaused) {
            holder.lPaused.setVisibility(View.GONE);
            holder.lUnpaused.setVisibility(View.VISIBLE);
            holder.tvTicketsAmount.setText(ticketsText.toString());
            holder.tvTitle.setTextColor(context.getResources().getColor(R.color.white));
            // Restores clickability, since a recycled holder may have been bound to a paused row
            // before.
            holder.lContent.setClickable(true);
            holder.lContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // fire event
                    App.getBus().post(new OnRewardActionClicked(item));
                }
            });
            // Even positions get the first drawable and odd positions the second, e.g. row 0 is
            // bg1 and row 1 is bg2.
            holder.lContent.setBackgroundResource(getBackgroundDrawable(position));

            // Paused state
        } else {
            holder.lPaused.setVisibility(View.VISIBLE);
            holder.lUnpaused.setVisibility(View.GONE);
            // Concatenating with an empty string turns the remaining-days value into text for the
            // label.
            holder.tvPausedDaysText.setText(Reward.getPauseDaysRemaining(item, draw) + "");
            holder.tvTitle.setTextColor(context.getResources().getColor(R.color.white_disabled));
            // A recycled holder can still carry the listener from an earlier active bind; turning
            // clickability off keeps taps from reaching it.
            holder.lContent.setClickable(false);
            holder.lContent.setBackgroundResource(getBackgroundColorDisabled(position));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Returns the adapter's own list, not a copy, so changes to it change what the adapter shows
     * without any notify call.
     */
    public List<Reward> getAllItems() {
        return items;
    }


    private int getBackgroundDrawable(int position) {
        return position % 2 == 0 ? R.drawable.item_action_bg1 : R.drawable.item_action_bg2;
    }

    private int getBackgroundColorDisabled(int position) {
            // Mirrors the active-state alternation: row 0 gets the dark disabled colour and row 1
            // the light one.
            return position % 2 == 0 ? R.color.share_action_color_dark_disabled : R.color.share_action_color_light_disabled;
    }

    /**
     * Looks up each child view once per inflated row, so binding only sets values on these
     * references.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout lContent, lPaused, lUnpaused;
        private TextView tvTitle, tvTickets, tvTicketsAmount, tvPausedDaysText, tvIn, tvDays;

        public ViewHolder(View v) {
            super(v);

            lContent = (RelativeLayout) v.findViewById(R.id.content);
            lPaused = (RelativeLayout) v.findViewById(R.id.paused);
            lUnpaused = (RelativeLayout) v.findViewById(R.id.unpaused);
            tvTitle = (TextView) v.findViewById(R.id.title);
            tvTickets = (TextView) v.findViewById(R.id.tickets);
            tvTicketsAmount = (TextView) v.findViewById(R.id.ticket_amount_text);
            tvPausedDaysText = (TextView) v.findViewById(R.id.days_text_paused);
            tvIn = (TextView) v.findViewById(R.id.in);
            tvDays = (TextView) v.findViewById(R.id.days);
        }
    }
}
