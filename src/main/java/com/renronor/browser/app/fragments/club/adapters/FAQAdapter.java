/*
 * Feeds an ExpandableListView with questions as groups and each answer as the single child, both
 * parsed from HTML. setInflater must be called before the list asks for views, because both view
 * methods inflate through it. The two lists are matched by index, so answers needs at least as
 * many entries as questions.
 */
package com.renronor.browser.app.fragments.club.adapters;

import android.app.Activity;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.renronor.browser.app.R;

import java.util.ArrayList;

/**
 * One group per question with its answer as the only child. Answers are HTML; links in them
 * (anchors, or plain addresses when there is no anchor) are tappable.
 */
public class FAQAdapter extends BaseExpandableListAdapter {

    private final ArrayList<String> questions;
    private final ArrayList<String> answers;
    private LayoutInflater inflater;

    public FAQAdapter(ArrayList<String> questions, ArrayList<String> answers) {
        this.questions = questions;
        this.answers = answers;
    }

    public void setInflater(LayoutInflater inflater, Activity activity) {
        this.inflater = inflater;
    }

    @Override
    public int getGroupCount() {
        return questions.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Always one child, so every question expands to exactly its answer.
        return 1;
    }

    @Override
    public String getGroup(int groupPosition) {
        return questions.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        // childPosition is ignored because each group has only one child.
        return answers.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is, and only its question text is replaced below.
            convertView = inflater.inflate(R.layout.adapter_faq_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.faq_question)).setText(Html.fromHtml(getGroup(groupPosition)));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.adapter_faq_child, parent, false);
        }
        // Html.fromHtml turns anchors into URLSpans, and copying into a SpannableString gives a
        // mutable Spannable that Linkify can add spans to.
        Spannable answer = new SpannableString(Html.fromHtml(getChild(groupPosition, childPosition)));
        // Linkify.addLinks removes existing URLSpans before adding its own, so it runs only when
        // the HTML brought none.
        if (answer.getSpans(0, answer.length(), URLSpan.class).length == 0) {
            Linkify.addLinks(answer, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
        }
        ((TextView) convertView.findViewById(R.id.faq_answer)).setText(answer);
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
