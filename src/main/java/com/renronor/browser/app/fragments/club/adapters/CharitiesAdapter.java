/*
 * Shows a list of charities in a RecyclerView, with one header row above them whose text comes
 * from string resources. Each item row loads its picture with Picasso and shows a title and a
 * short description. Its vote, read or sign buttons post an event for that charity on the app bus.
 * Whether a row shows the sign button, the vote button or the thanks layout depends on the login
 * state read at construction and on the charity id the user has chosen. invalidateMe replaces that
 * chosen id and rebinds every row.
 */
package com.renronor.browser.app.fragments.club.adapters;

import android.content.Context;
import android.content.res.Configuration;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.data.UserData;
import com.renronor.browser.app.models.CharityModel;
import com.renronor.browser.app.support.events.charities.OnReadClicked;
import com.renronor.browser.app.support.events.charities.OnSignClicked;
import com.renronor.browser.app.support.events.charities.OnVoteClicked;
import com.renronor.browser.app.support.helpers.ViewHelper;
import com.renronor.browser.app.views.MyLeadingMarginSpan2;
import com.squareup.picasso.Picasso;

import java.util.List;

import timber.log.Timber;

public class CharitiesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * getItemViewType returns these view types. isPositionHeader also compares the row position
     * against TYPE_HEADER's value 0, so that value is also the header's row index.
     */
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_ITEM = 1;

    private List<CharityModel.Charity> items;
    private Context context;

    /**
     * Id of the charity the user already backs. The row whose item id matches it, ignoring case,
     * shows thanks instead of the vote button.
     */
    private String userCharityId;
    /**
     * Read from UserData only in the constructor. invalidateMe does not refresh it, so a change in
     * login state is not reflected by this adapter.
     */
    private boolean isSigned;

    public CharitiesAdapter(Context context, List<CharityModel.Charity> dataList, String userCharityId) {
        items = dataList;
        this.context = context;
        this.userCharityId = userCharityId;
        isSigned = UserData.getInstance().isLogged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        final Context context = parent.getContext();

        RecyclerView.ViewHolder holder;
        // onBindViewHolder tells header and item rows apart by holder class, not by view type.
        if(type == TYPE_HEADER) {
            final View v = LayoutInflater.from(context).inflate(R.layout.item_charity_header, parent, false);
            holder = new ViewHolderHeader(v);
        }
        else {
            final View v = LayoutInflater.from(context).inflate(R.layout.item_charity, parent, false);
            holder = new ViewHolderItem(v);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int p) {
        if(holder instanceof ViewHolderHeader) {
            ViewHolderHeader hol = (ViewHolderHeader) holder;
            // The header text is a formatted string, with the club name string passed in as its
            // argument.
            hol.description.setText(context.getString(R.string.everton_in_the_community, context.getString(R.string.club_name)));

        } else if(holder instanceof ViewHolderItem) {
            final ViewHolderItem hold = (ViewHolderItem) holder;

            // position 0 is the header, so items are shifted by one
            final CharityModel.Charity item = items.get(p-1);

            Picasso.with(context).load(item.getImageUrl()).
                    error(R.drawable.empty_news)
                    .placeholder(R.drawable.empty_news)
                    .into(hold.ivImage);


            // Listeners are set again on every bind, so a recycled holder posts the charity it
            // shows now, not one it showed before.
            hold.buttonVote.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Timber.v("sending charity user id to be: "+item.getId());
                    App.getBus().post(new OnVoteClicked(item));
                }
            });

            hold.buttonRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.getBus().post(new OnReadClicked(item));
                }
            });

            hold.buttonSign.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    App.getBus().post(new OnSignClicked(item));
                }
            });

            hold.tvTitle.setText(item.getTitle());


            // In portrait, the description gets a MyLeadingMarginSpan2 over its whole length,
            // built with 4 and with 102 dp converted to pixels. In landscape it is set as plain
            // text.
            if(!isLandscape()) {
                SpannableString ss = new SpannableString(item.getShortDescription());

                ss.setSpan(new MyLeadingMarginSpan2(4, ViewHelper.dpToPx(context,102)), 0, ss.length(), 0);

                hold.tvDescription.setText(ss);
            }
            else
                hold.tvDescription.setText(item.getShortDescription());

            // Every branch sets sign, vote and thanks, because a recycled holder keeps the
            // visibility its last item gave it. If the user is signed in and the item id equals
            // userCharityId, only thanks shows. If the user is signed in otherwise, only vote
            // shows. If the user is not signed in, only sign shows. A null userCharityId never
            // matches, so every row then offers voting.
            if(isSigned) {
                hold.buttonSign.setVisibility(View.GONE);
                if(item.getId().equalsIgnoreCase(userCharityId)) {
                    hold.buttonVote.setVisibility(View.GONE);
                    hold.lThanks.setVisibility(View.VISIBLE);
                } else {
                    hold.buttonVote.setVisibility(View.VISIBLE);
                    hold.lThanks.setVisibility(View.GONE);
                }
            }
            else {
                hold.buttonSign.setVisibility(View.VISIBLE);
                hold.buttonVote.setVisibility(View.GONE);
                hold.lThanks.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemViewType(int pos) {
        return isPositionHeader(pos) ? TYPE_HEADER : TYPE_ITEM;
    }

    private boolean isPositionHeader(int pos){
        return pos == TYPE_HEADER;
    }

    @Override
    public int getItemCount() {
        // Adds one row for the header, so an empty list still shows the header alone.
        return items.size()+1;
    }

    public boolean isSigned() {
        return isSigned;
    }

    /**
     * Returns the constructor's list itself, so changes made through it change what the adapter
     * binds.
     */
    public List<CharityModel.Charity> getAllItems() {
        return items;
    }

    /**
     * Stores the newly chosen charity id and rebinds every row, including the header, so the
     * thanks state moves to the new charity.
     */
    public void invalidateMe(String userCharity) {
        this.userCharityId = userCharity;
        notifyItemRangeChanged(0, getItemCount());
    }

    public boolean isLandscape() {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static class ViewHolderHeader extends RecyclerView.ViewHolder {
        private TextView description;

        public ViewHolderHeader(View v) {
            super(v);
            description = (TextView) v.findViewById(R.id.description);

        }
    }

    public static class ViewHolderItem extends RecyclerView.ViewHolder {

        private ImageView ivImage;
        private ImageView ivCheck;
        private TextView tvTitle;
        private TextView tvDescription;

        private RelativeLayout lThanks;
        private Button buttonVote;
        private Button buttonRead;
        private Button buttonSign;

        public ViewHolderItem(View v) {
            super(v);
            ivImage = (ImageView) v.findViewById(R.id.image);
            ivCheck = (ImageView) v.findViewById(R.id.check_mark);
            tvTitle = (TextView) v.findViewById(R.id.title);
            tvDescription = (TextView) v.findViewById(R.id.description);
            lThanks = (RelativeLayout) v.findViewById(R.id.thanks_layout);
            buttonVote = (Button) v.findViewById(R.id.vote_button);
            buttonRead = (Button) v.findViewById(R.id.read_more_button);
            buttonSign = (Button) v.findViewById(R.id.sign_button);

        }
    }
}
