/*
 * Shows an offline screen inside a parent fragment and forwards its retry tap to that parent. A
 * static helper puts the screen into a container through the parent's child fragment manager and
 * stores a retry request code in the arguments. onAttach takes the parent as the click listener,
 * and onCreate reads the code back. A "more" button toggles an extra-details panel and fills it
 * with the state of the Wi-Fi network entry.
 */
package com.renronor.browser.app.fragments.browser;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renronor.browser.app.App;
import com.renronor.browser.app.R;
import com.renronor.browser.app.fragments.BaseFragment;

public class OfflineFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = OfflineFragment.class.getSimpleName();

    private static final String BUNDLE_REQUEST_CODE = "requestCode";

    // views
    private Button bMore, bReload;
    private RelativeLayout mAdditionalDataContainer;
    private TextView tvErrorData;

    /**
     * The parent fragment, cast in onAttach; every retry tap is forwarded to it, and onAttach runs
     * before the view and its buttons exist.
     */
    private View.OnClickListener parentFragmentClickListener;

    /**
     * A nonzero value becomes the id of a new bare View handed to the parent, so the parent can
     * tell this retry apart from others; 0 forwards the real button instead.
     */
    private int mButtonRetryRequestCode;

    /**
     * Uses the retry button's own id as the request code, so the parent receives a view whose id
     * is R.id.button_retry either way.
     */
    public static <T extends BaseFragment & View.OnClickListener> void addOfflineFragment(T parentFragment, int containerId) {
        showOfflineFragment(parentFragment, containerId, R.id.button_retry);
    }

    /**
     * Replacing rather than adding swaps out whatever fragment the container holds. Using the
     * parent's child fragment manager is what makes getParentFragment return parentFragment in
     * onAttach, and the generic bound requires that parent to be a click listener.
     */
    public static <T extends BaseFragment & View.OnClickListener> void showOfflineFragment(T parentFragment, int containerId, int retryRequestCode) {
        OfflineFragment fragment = new OfflineFragment();
        Bundle args = new Bundle();
        args.putInt(BUNDLE_REQUEST_CODE, retryRequestCode);
        fragment.setArguments(args);

        FragmentTransaction transaction = parentFragment.getChildFragmentManager().beginTransaction();
        transaction.replace(containerId, fragment);
        transaction.commit();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A parent that is not an OnClickListener fails here, with a message naming its class,
            // rather than at the first retry tap.
            parentFragmentClickListener = (View.OnClickListener) getParentFragment();
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(getParentFragment().getClass().getSimpleName() + " must implement OnClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing argument reads as 0, which means the real button view is forwarded on retry.
        mButtonRetryRequestCode = getArguments().getInt(BUNDLE_REQUEST_CODE, 0);
        setNotRegisterScreenHit(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_offline, container, false);
        bMore = (Button) v.findViewById(R.id.button_more);
        bReload = (Button) v.findViewById(R.id.button_retry);
        tvErrorData = (TextView) v.findViewById(R.id.tvAdditionalOfflineData_3);
        mAdditionalDataContainer = (RelativeLayout) v.findViewById(R.id.container_additional_data);

        bMore.setOnClickListener(this);
        bReload.setOnClickListener(this);
        return v;
    }

    @Override
    public void onClick(View view) {
            int viewId = view.getId();
            if (viewId == R.id.button_more) {
                // Visibility is read before it flips, so the label names the next action. A
                // VISIBLE panel becomes GONE and the button reads "more"; a GONE panel becomes
                // VISIBLE and the button reads "less".
                int visibility = mAdditionalDataContainer.getVisibility();
                mAdditionalDataContainer.setVisibility(visibility == View.VISIBLE ? View.GONE : View.VISIBLE);
                bMore.setText(visibility == View.VISIBLE ?  App.getInstance().getString(R.string.button_more) :  App.getInstance().getString(R.string.button_less));
                ConnectivityManager connectivityManager = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo[] networkInfos = connectivityManager.getAllNetworkInfo();
                String error_code = "";
                // Takes the state name of the first entry whose type name is exactly "WIFI" and
                // whose state is non-null; entries of every other type are skipped.
                for (NetworkInfo networkInfo : networkInfos) {
                    if (networkInfo.getState() != null) {
                        if (networkInfo.getTypeName().equals("WIFI")) {
                            error_code = networkInfo.getState().name();
                            break;
                        }
                    }
                }
                // With no matching entry the code stays empty, so the text is just the label
                // followed by a space.
                tvErrorData.setText(App.getInstance().getString(R.string.error_code) + " "  + error_code);
            }
            if (viewId == R.id.button_retry) {
                // Sends a new View carrying the request code as its id, so the parent's onClick
                // branches on that code rather than on this fragment's button id.
                if (mButtonRetryRequestCode != 0) {
                    View dummyView = new View(getActivity());
                    dummyView.setId(mButtonRetryRequestCode);
                    parentFragmentClickListener.onClick(dummyView);
                } else {
                    parentFragmentClickListener.onClick(view);
                }
            }
    }
}
