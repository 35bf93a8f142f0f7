/*
 * A scrolling picker that shows five rows at a time and snaps one row into the middle band of its
 * layout. init fills the list from the given strings, padded with blank rows at both ends, and
 * starts a scroll listener. When a scroll settles, the list is snapped to a whole row: a direct
 * jump on versions before KitKat, otherwise a pixel-by-pixel animated scroll toward the row
 * nearest the middle band. After either snap the selected string is posted on the app bus as
 * OnNumberPicked. init reads the list's current height, so it must run after layout, or every cell
 * height is zero.
 */
package com.renronor.browser.app.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.support.events.OnNumberPicked;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class PickerView extends RelativeLayout {

    private Context context;
    private ListView listView = null;
    /**
     * Grey bands and middle band from the inflated layout; only middleSelector's window position
     * is read, by setSelection, as the alignment target.
     */
    private View topDarkSelector = null, topLightSelector = null, middleSelector = null, bottomDarkSelector = null, bottomLightSelector = null;
    private PickerAdapter adapter = null;
    /**
     * cellHeight is the list height divided by itemsToShow and is forced onto every row in
     * getView; middleCell and listYPos are recorded in init.
     */
    private int cellHeight, middleCell, listYPos;
    private boolean setListView = false;
    /**
     * With five rows shown, the middle row is firstVisibleItem + 5/2, that is two rows below the
     * top one.
     */
    private int itemsToShow = 5, darkGrey, lightGrey, white;
    /**
     * Adapter position of the top visible row, refreshed after each snap; the selection is always
     * derived from it.
     */
    private int firstVisibleItem = 0;

    public PickerView(Context context) {
        super(context);
        initView(context);
    }

    public PickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public PickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }


    private void initView(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.picker_view, this, true);

        listView = (ListView) findViewById(R.id.listview);
        topDarkSelector = findViewById(R.id.top_dark_grey);
        topLightSelector = findViewById(R.id.top_light_grey);
        middleSelector = findViewById(R.id.middle);
        bottomDarkSelector = findViewById(R.id.bottom_dark_grey);
        bottomLightSelector = findViewById(R.id.bottom_light_grey);

        darkGrey = context.getResources().getColor(R.color.wallet_amount_dark_grey);
        lightGrey = context.getResources().getColor(R.color.wallet_amount_light_grey);
        white = context.getResources().getColor(R.color.white);
    }

    public void logAll() {
        List<String> items = adapter.items;
        for (int i = 0; i < items.size(); i++) {
            Timber.v("i: " + i + " item: " + items.get(i));
        }
    }

    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    public String getSelected() {
        // Outside the initial state the middle row is read, e.g. firstVisibleItem 4 gives item 6;
        // while initial, the fixed row from initialSelect is returned.
        return adapter == null ? "" : initial ? initialSelect() : adapter.getItem(firstVisibleItem + (itemsToShow / 2));
    }

    public int getSelectedIndex() {
        // Same index rule as getSelected, returned as a position that includes the leading blank
        // rows.
        return adapter == null ? 0 : initial ? getCount() - 3 : firstVisibleItem + (itemsToShow / 2);
    }

    /**
     * After addEmpties(2) the last real item sits three from the end: ten items become 14 rows,
     * and 14 - 3 = 11 is the tenth item.
     */
    private String initialSelect() {
        return adapter.getItem(getCount() - 3);
    }

    /**
     * True until the first scroll of the list has settled
     */
    public boolean initial;

    /**
     * The given list must be an ArrayList; it is handed to the adapter by reference, so the blank
     * rows added below also appear in the caller's list.
     */
    public void init(List<String> items) {
        initial = true;
        adapter = new PickerAdapter(context, R.layout.item_amount, (ArrayList) items);
        Timber.v("init");
        setListView = true;


        blockNextStop = false;

//        calculate height
        int height = listView.getHeight();
        Timber.v("listView height: " + height);
        // Example: a 500 px list gives 100 px rows, so five rows exactly fill it.
        cellHeight = height / itemsToShow;
        middleCell = itemsToShow / 2;
        int[] location = new int[2];
        listView.getLocationInWindow(location);
        listYPos = location[1];
        // Two blank rows at each end let the first and last real items reach the middle row.
        adapter.addEmpties(itemsToShow / 2);
        listView.setAdapter(adapter);

        // Scrolls to the last real item and records it as firstVisibleItem; until the first scroll
        // settles, the getters report this same row through the initial flag.
        listView.setSelection(getCount() - 3);
        firstVisibleItem = getCount() - 3;

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the idle state triggers a snap, so the snap's own scrolling while a fling
                // is still running cannot restart it. scrollListBy needs API 19, so older versions
                // use the direct jump.
                if (scrollState == SCROLL_STATE_IDLE) {
                    initial = false;
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                        setSelectionSnap(view);
                    } else {
                        setSelection(view);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    /**
     * Fake scroll to snap the list to middle
     * @param view
     */

    public void setSelectionSnap(AbsListView view) {
        // If less than half of the top child is visible, the next row becomes the top one.
        // Example: 100 px rows with 30 px showing gives 30 < 50, so the list advances. Either way
        // setSelection aligns the top row exactly.
        View child = listView.getChildAt(0);
        if (child != null) {
            firstVisibleItem = listView.getFirstVisiblePosition();
            final Rect r = new Rect(0, 0, child.getWidth(), child.getHeight());
            final double height = child.getHeight() * 1.0;
            Timber.v("r.height(): " + r.height() + " height / 2 " + height / 2.0 + " child.getTop(): " + child.getTop());
            listView.getChildVisibleRect(child, r, null);
            if (Math.abs(r.height()) < (int) height / 2) {
                firstVisibleItem++;
                listView.setSelection(firstVisibleItem);
            } else {
                listView.setSelection(firstVisibleItem);
            }
            App.getBus().post(new OnNumberPicked(getSelected()));
        }
    }

    /**
     * Animate a scroll by the given amount of pixels to snap the selection to the middle
     * @param view
     */
    public int count;
    boolean isAnimating, blockNextStop;

    @TargetApi(19)
    public void setSelection(AbsListView view) {
        // visor marks the area where we will align the page
        int heightV = middleSelector.getHeight();
        int[] locV = new int[2];
        middleSelector.getLocationInWindow(locV);
        int topV = locV[1];
        int bottomV = topV + heightV;
        Timber.v("visor " + topV + " - " + bottomV);
        View c1 = view.getChildAt(1);
        int height1 = c1.getHeight();
        int[] loc1 = new int[2];
        c1.getLocationInWindow(loc1);
        int top1 = loc1[1];
        int bottom1 = top1 + height1;
        int in1 = Math.abs(topV-top1)+Math.abs(bottomV-bottom1);
        Timber.v("1 " + top1 + " - " + bottom1 + " diff: " +in1);

        View c2 = view.getChildAt(2);
        int height2 = c2.getHeight();
        int[] loc2 = new int[2];
        c2.getLocationInWindow(loc2);
        int top2 = loc2[1];
        int bottom2 = top2 + height2;
        int in2 = Math.abs(topV-top2)+Math.abs(bottomV-bottom2);
        Timber.v("2 " + top2 + " - " + bottom2 + " diff: " +in2);

        View c3 = view.getChildAt(3);
        int height3 = c3.getHeight();
        int[] loc3 = new int[2];
        c3.getLocationInWindow(loc3);
        int top3 = loc3[1];
        int bottom3 = top3 + height3;
        int in3 = Math.abs(topV-top3)+Math.abs(bottomV-bottom3);
        Timber.v("3 " + top3 + " - " + bottom3 + " diff: " +in3);

        int offset;
        if(in1<in2 && in1<in3){
//            move offset
            offset = bottomV-bottom1;
        }else if(in3<in1 && in3<in2){
            offset = bottomV-bottom3;
        }else{
            offset = bottomV-bottom2;
        }

        // Example: band bottom 600, chosen row bottom 630 gives offset -30, so count is 30 and the
        // content moves up 30 px.
        count = -offset;
        Timber.v("ANIMATE " + offset);
        // The animator's values are ignored and it only serves as a frame clock. Each frame moves
        // at most 3 px toward zero, so 30 px takes about ten frames. Cancelling at zero also fires
        // onAnimationEnd, which finishes the snap.
        final ValueAnimator anim = ValueAnimator.ofInt(0, 500);
        anim.setDuration(2000);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                if (count > 0) {

                    if (count > 1) {
                        if (count > 2) {
                            listView.scrollListBy(3);
                            count -= 3;
                        } else {
                            listView.scrollListBy(2);
                            count -= 2;
                        }
                    } else {
                        listView.scrollListBy(1);
                        count -= 1;
                    }
                } else if (count < 0) {
                    if (count < -1) {
                        if (count < -2) {
                            listView.scrollListBy(-3);
                            count += 3;
                        } else {
                            listView.scrollListBy(-2);
                            count += 2;
                        }
                    } else {
                        listView.scrollListBy(-1);
                        count += 1;
                    }
                } else {
                    anim.cancel();
                }
            }
        });
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                isAnimating = true;
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Timber.v("END");
                isAnimating = false;
                // Once the animation ends, a top child partly above the list edge (negative top)
                // hands the top position to the next row. setSelection then removes any leftover
                // offset before the pick is posted.
                View child = listView.getChildAt(0);
                if (child != null) {
                    firstVisibleItem = listView.getFirstVisiblePosition();
                    final Rect r = new Rect(0, 0, child.getWidth(), child.getHeight());
                    final double height = child.getHeight() * 1.0;
                    listView.getChildVisibleRect(child, r, null);
                    Timber.v("r.height(): " + r.height() + " height / 2 " + height / 2.0 + " child.getTop(): " + child.getTop());
                    if (child.getTop()<0) {
                        Timber.v("add + selection");
                        firstVisibleItem++;
                        listView.setSelection(firstVisibleItem);
                    } else {
                        Timber.v("selection");
                        listView.setSelection(firstVisibleItem);
                    }
                    App.getBus().post(new OnNumberPicked(getSelected()));
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        anim.start();

    }

    /**
     * Shares its backing list with ArrayAdapter, so rows added through items change what getItem
     * and getCount return.
     */
    private class PickerAdapter extends ArrayAdapter<String> {
        private ArrayList<String> items;

        public PickerAdapter(Context context, int textViewResourceId, ArrayList<String> sList) {
            super(context, textViewResourceId, sList);
            this.items = sList;
        }

        /**
         * Add empties on top and bottom so we can select them
         */
        public void addEmpties(int size) {
            // Example: size 2 turns ["a","b"] into ["","","a","b","",""].
            for (int i = 0; i < size; i++) {
                items.add("");
                items.add(0, "");
            }
        }


        @Override
        public long getItemId(int position) {
            // Ids equal positions and are declared stable; the list is only changed before it is
            // attached.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            ViewHolder holder;

            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.item_amount, null);
                holder = new ViewHolder();
                holder.text = (TextView) v.findViewById(R.id.text_item);
                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }
            if (holder != null) {
                holder.text.setText("" + items.get(position));
                if (holder.text.getLayoutParams() instanceof MarginLayoutParams) {
                    MarginLayoutParams p = (MarginLayoutParams) holder.text.getLayoutParams();
                    // Fixing each row to cellHeight makes exactly itemsToShow rows fill the list,
                    // which the snapping arithmetic assumes.
                    p.height = cellHeight;
                    holder.text.setLayoutParams(p);
                    holder.text.requestLayout();
                }
            }

            return v;
        }


        private class ViewHolder {
            public TextView text;
        }
    }


    public ListView getListView() {
        return listView;
    }
}
