/*
 * Shows the Facebook friends list of the dashboard session and lets the user pick up to three of
 * them to invite. selectedFriends holds the picked player ids. The list adapter reads the same
 * list through SelectedFriendsProvider, so every change is followed by notifyDataSetChanged. The
 * dashboard feeds data through the callback from createCallback or through the listener on resume;
 * both end in showFriends, which needs onCreateView to have run. Tapping the send banner passes
 * the selection to the listener, and the inherited refresh shows that banner only while
 * multiplayer is open.
 */
package com.garvelor.moneyrace2.library.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvelor.moneyrace2.library.FriendsListAdapter;
import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.StringIds;
import com.garvelor.moneyrace2.library.UserStore;

import java.util.ArrayList;

public class InviteFriendsFragment extends BaseDashboardFragment {

    ListView friendsList;
    LinearLayout noFriendsLayout;
    TextView noFriendsText;
    RelativeLayout banner;

    DashboardCallback callback;
    ActivityDashboard.DashboardCallbacks listener;
    /**
     * Player ids of the chosen friends, in the order picked. The list is cleared on every
     * showFriends call, so new data or a resume drops the selection.
     */
    ArrayList <String> selectedFriends = new ArrayList<>();

    public void showFriends (DashboardData dashboardData) {

        selectedFriends.clear();

        // Three outcomes: a Facebook user with friends sees the list, one without friends sees a
        // reason that depends on the friends permission, and anyone else is told there is no
        // Facebook account.
        if (dashboardData.user.isFbUser) {
            if (dashboardData.friends.size() > 0) {
                noFriendsLayout.setVisibility(View.GONE);
                friendsList.setVisibility(View.VISIBLE);

                // A new adapter and click listener are set on each call; the listener captures
                // this adapter to redraw rows.
                final FriendsListAdapter adapter = new FriendsListAdapter(getActivity(), R.layout.listitem_for_friendslist, dashboardData.friends, new SelectedFriendsProvider());
                friendsList.setAdapter(adapter);

                friendsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView parent, View v, int position, long id) {

                        // Deselection is checked before the limit, so a selected friend can always
                        // be removed even when three are picked.
                        UserStore clickedUser = (UserStore) parent.getItemAtPosition(position);

                        // clicking an already selected friend deselects it

                        for (int i = selectedFriends.size() - 1; i >= 0; i--) {
                            String pId = selectedFriends.get(i);

                            if (pId.equals(clickedUser.getPlayerId())) {
                                // Returns at the first match. Because an id is added only when no
                                // match was found, the list never holds duplicates.
                                selectedFriends.remove(i);
                                adapter.notifyDataSetChanged();
                                return;
                            }

                        }

                        // Example: with three ids selected, tapping a fourth friend shows the
                        // error toast and adds nothing, while tapping one of the three removes it
                        // instead.
                        int MAX_INVITES = 3;
                        if (selectedFriends.size() >= MAX_INVITES) {
                            if (listener != null) {
                                String maxInviteError = getActivity()
                                        .getString(StringIds.error_max_invitations_selected, MAX_INVITES);
                                listener.showErrorToast(maxInviteError);
                            }

                            return;
                        }

                        selectedFriends.add(clickedUser.getPlayerId());
                        adapter.notifyDataSetChanged();
                    }
                });

            }
            else {
                friendsList.setVisibility(View.GONE);
                noFriendsLayout.setVisibility(View.VISIBLE);

                if (dashboardData.getFriendsPermission()) {
                    noFriendsText.setText(StringIds.no_friends);
                }
                else {
                    noFriendsText.setText(StringIds.missing_friends_permissions);
                }

            }
        }
        else {
            friendsList.setVisibility(View.GONE);
            noFriendsLayout.setVisibility(View.VISIBLE);
            noFriendsText.setText(StringIds.friends_no_facebook_account);
        }
    }

    /**
     * The send banner is shown only while the shutdown state keeps multiplayer open.
     */
    @Override
    protected void onRefreshContent() {
        if (isMultiplayerOpen()) {
            banner.setVisibility(View.VISIBLE);
        }
        else {
            banner.setVisibility(View.GONE);
        }
    }

    /**
     * Builds and stores the callback the dashboard uses for this page: showData fills the list,
     * updates are ignored, no tooltip is handled and the page id is 200000.
     */
    public DashboardCallback createCallback() {
        callback = new DashboardCallback() {

            @Override
            public void showData(DashboardData sessionData) {
                showFriends(sessionData);
            }

            @Override
            public void onDataUpdated(DashboardData sessionData) {
                InviteFriendsFragment.this.onDataUpdated(sessionData);
            }

            @Override
            public Boolean handleTooltip(String key) {
                return false;
            }

            @Override
            public int getPageId() {
                return 200000;
            }
        };

        return callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views are looked up here and must exist before showFriends or onRefreshContent runs,
        // since both use them directly.
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.fragment_dashboard_invite_friends, container, false);

        banner = (RelativeLayout)v.findViewById(R.id.rl_send_invitations);
        banner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Sends only when one to three ids are picked, matching the cap in the item
                    // click handler; with none, an error toast explains it. Without a listener,
                    // nothing happens.
                    if (selectedFriends.size() > 0 &&
                        selectedFriends.size() <= 3)
                    {
                        listener.inviteFriends(selectedFriends);
                    }
                    else {
                        listener.showErrorToast(getActivity().getString(StringIds.error_no_friends_selected));
                    }
                }
            }
        });

        noFriendsLayout = (LinearLayout)v.findViewById(R.id.ll_no_friends);
        // Tapping the no-friends area asks for a Facebook sync whatever reason is shown.
        noFriendsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onFacebookSyncRequested();
                }
            }
        });

        noFriendsText =  (TextView) v.findViewById(R.id.tv_no_friends_reason);
        friendsList = (ListView)v.findViewById(R.id.ListViewFriends);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a listener nothing is shown here, and the list waits for showData through the
        // callback.
        if (listener != null) { showFriends (listener.getSession()); }
    }

    public void setListener (ActivityDashboard.DashboardCallbacks listener) {
        this.listener = listener;
    }

    /**
     * Creates the page with the text stored under msg in its arguments bundle.
     */
    public static InviteFriendsFragment newInstance(String text) {

        InviteFriendsFragment f = new InviteFriendsFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
    }

    /**
     * Hands the adapter the live selection list itself, so it sees changes made by the click
     * handler.
     */
    public class SelectedFriendsProvider {
        public ArrayList<String> getSelectedFriends () {
            return selectedFriends;
        }

    }

    public void onDataUpdated(DashboardData sessionData) {

    }

}
