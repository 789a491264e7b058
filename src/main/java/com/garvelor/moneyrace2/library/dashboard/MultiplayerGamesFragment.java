/*
 * Dashboard page that lists the player's active multiplayer games and friends' open games, with
 * two tab buttons that switch between an active-games panel and a join panel. The dashboard drives
 * it through the object from createCallback: data pushes rebuild both lists, the panel state can
 * be read or set, and tooltip requests are answered. User taps are forwarded to the listener given
 * to setListener, and each forward is skipped while that listener is null. Views are created in
 * onCreateView, so setContent, refreshGames and the tooltip code need that to have run first.
 */
package com.garvelor.moneyrace2.library.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.GamesListAdapter;
import com.garvelor.moneyrace2.library.TooltipHelper;
import com.garvelor.moneyrace2.library.TutorialText;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import info.hoang8f.widget.FButton;

import java.util.ArrayList;

public class MultiplayerGamesFragment extends BaseDashboardFragment {

    /**
     * The two panels; setContent maps each value to the method that shows its panel and hides the
     * other.
     */
    enum ContentState {
        CONTENT_ACTIVE_GAMES,
        CONTENT_JOIN_GAME
    }

    /**
     * Puts the given text into the arguments bundle under the key msg, so Android keeps it when it
     * re-creates the fragment.
     */
    public static MultiplayerGamesFragment newInstance(String sText) {

        MultiplayerGamesFragment f = new MultiplayerGamesFragment();
        Bundle b = new Bundle();
        b.putString("msg", sText);
        f.setArguments(b);
        return f;
    }

    LinearLayout multiplayerContent;
    LinearLayout noGamesLayout;
    RelativeLayout joinGameContent;
    RelativeLayout joinRandomLayout;
    LinearLayout noFriendsGamesLayout;
    ImageView friendsIcon;
    ListView activeGamesList;
    ListView friendsGamesList;
    FButton activeGamesButton;
    FButton joinGameButton;
    /**
     * The last object returned by createCallback; it is replaced each time that method runs.
     */
    DashboardCallback callbacks;
    ActivityDashboard.DashboardCallbacks listener;
    /**
     * The last state passed to setContent; it stays null until onCreateView sets the first panel.
     */
    private ContentState contentState;
    public TooltipHelper tooltipHelper;
    /**
     * Set to true when onResume runs before a listener is attached, and back to false when
     * onResume can refresh from the listener's session.
     */
    public Boolean needsRefresh = false;

    /**
     * Builds a new callback on each call and keeps it in callbacks. Data updates, panel changes
     * and tooltip requests are delegated to this fragment, so they touch views and need
     * onCreateView to have run.
     */
    public DashboardCallback createCallback() {
        callbacks = new DashboardPanelCallback() {
            @Override
            public void onDataUpdated(DashboardData data) {
                MultiplayerGamesFragment.this.refreshGames(data);
            }

            @Override
            public void showData(DashboardData data) {

            }

            @Override
            public void setContentState(ContentState state) {
                MultiplayerGamesFragment.this.setContent(state);
            }

            @Override
            public ContentState getContentState() {

                return contentState;
            }

            @Override
            public int getPageId() {
                // the id the dashboard uses for this page
                return 100000;
            }

            @Override
            public Boolean handleTooltip(String id) {
                return MultiplayerGamesFragment.this.showTooltip(id);

            }

        };
        return callbacks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        // attachToRoot is false because the fragment machinery adds the returned view to the
        // container itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_dashboard_multiplayer_games, container, false);

        multiplayerContent = (LinearLayout) rootView.findViewById(R.id.ll_multiplayer_games_content);
        joinGameContent = (RelativeLayout) rootView.findViewById(R.id.layout_multiplayer_join_game_content);

        // no games layout
        noGamesLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_games_multiplayer);
        // Tapping the "no games" placeholder asks the dashboard for the games page and switches to
        // the join panel. The panel switch happens even when no listener is set.
        noGamesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (listener != null) {
                    listener.showGamesPage();
                }
                setContent(ContentState.CONTENT_JOIN_GAME);
            }
        });

        // join random game
        joinRandomLayout = (RelativeLayout) rootView.findViewById(R.id.rl_join_random_multiplayer_game);
        // Starts an automatic game through the listener. onRefreshContent hides this row when
        // multiplayer is closed.
        joinRandomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.startAutoGame();
                }

            }
        });

        // friends' games layout
        noFriendsGamesLayout = (LinearLayout) rootView.findViewById(R.id.ll_no_games_with_friends);
        noFriendsGamesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.showInviteTab();
                }

            }
        });

        friendsIcon = (ImageView) rootView.findViewById(R.id.iv_icon_multiplayer_games_with_friends);
        friendsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.showInviteTab();
                }
            }
        });


        // buttons
        activeGamesButton = (FButton) rootView.findViewById(R.id.button_active_multiplayer_games);
        // Goes back to the active-games panel. This button is greyed and unclickable while that
        // panel is already shown.
        activeGamesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setContent(ContentState.CONTENT_ACTIVE_GAMES);
            }
        });

        joinGameButton = (FButton) rootView.findViewById(R.id.button_join_multiplayer_game);
        // Same effect as tapping the placeholder: the games page is requested and the join panel
        // is shown.
        joinGameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.showGamesPage();
                }
                setContent(ContentState.CONTENT_JOIN_GAME);

            }
        });

        // lists
        activeGamesList = (ListView) rootView.findViewById(R.id.ListViewMultiplayerGames);
        friendsGamesList = (ListView) rootView.findViewById(R.id.ListViewFriendsGamesOpened);

        // Tooltips are drawn into the overlay layout found in this page's view.
        tooltipHelper = new TooltipHelper((ToolTipRelativeLayout) rootView.findViewById(R.id.tooltip_layout));

        // Every newly created view starts on the active-games panel, which also sets the initial
        // colours of both buttons.
        setContent(ContentState.CONTENT_ACTIVE_GAMES);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a listener there is no session to read, so the refresh is deferred and flagged
        // in needsRefresh.
        if (listener != null) {
            needsRefresh = false;
            refreshGames(listener.getSession());
        } else {
            needsRefresh = true;
        }
    }

    /**
     * The button for the panel now shown is greyed and made unclickable, and the other button gets
     * the primary colours. Exactly one of the two panels is left visible.
     */
    private void showActiveGames() {

        deactivateButton(activeGamesButton);
        multiplayerContent.setVisibility(View.VISIBLE);

        activateButton(joinGameButton);
        joinGameContent.setVisibility(View.GONE);
    }

    /**
     * Mirror of showActiveGames for the join panel.
     */
    private void showJoinGame() {

        deactivateButton(joinGameButton);
        joinGameContent.setVisibility(View.VISIBLE);

        activateButton(activeGamesButton);
        multiplayerContent.setVisibility(View.GONE);

    }

    /**
     * When multiplayer is open, only the join-random row is made visible. The tab buttons and the
     * placeholder keep whatever state they already had.
     */
    @Override
    protected void onRefreshContent() {

        // Multiplayer closed: joining is hidden entirely: both tab buttons go, the placeholder
        // stops reacting to taps, and the page is forced back to active games.
        if (isMultiplayerOpen()) {
            joinRandomLayout.setVisibility(View.VISIBLE);
        } else {
            joinRandomLayout.setVisibility(View.GONE);
            noGamesLayout.setClickable(false);
            activeGamesButton.setVisibility(View.GONE);
            joinGameButton.setVisibility(View.GONE);
            setContent(ContentState.CONTENT_ACTIVE_GAMES);
        }
    }

    /**
     * Shows games of type 0 from the data. When there are any, a new adapter is built on every
     * refresh using data.user, and a tap hands the tapped game to onGameSlotOpened. When there are
     * none, the list is hidden and the placeholder is shown.
     */
    private void updateActiveGames(DashboardData data) {
        ArrayList<DashboardData.Game> activeGames = data.getGamesOfType(0);
        if (activeGames.size() > 0) {
            noGamesLayout.setVisibility(View.GONE);
            activeGamesList.setVisibility(View.VISIBLE);
            // Uses a different row layout than the friends' list below.
            activeGamesList.setAdapter(new GamesListAdapter(getActivity(), R.layout.listitem_for_gameslist_new, activeGames, data.user));
            activeGamesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    final DashboardData.Game item = (DashboardData.Game) parent
                            .getItemAtPosition(position);
                    if (listener != null) {
                        listener.onGameSlotOpened(item);
                    }
                }
            });
        } else {
            activeGamesList.setVisibility(View.GONE);
            noGamesLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns whether a tooltip was shown. It answers false while the join-random row is hidden,
     * such as when multiplayer is closed. The only handled id is the join tooltip, which is
     * anchored on that row with text from TutorialText. The id must be non-null whenever the row
     * is visible, because equals is called on it.
     */
    private Boolean showTooltip(String id) {
        if (joinRandomLayout.getVisibility() == View.GONE) {
            return false;
        }
        if (id.equals("tutorial_dashboard_multiplayer_tooltip_join")) {
            String text = TutorialText.getTutorialTitle(id, getActivity());
            tooltipHelper.show(getActivity(), joinRandomLayout, text, 5000);
            return true;
        }
        return false;
    }

    /**
     * Same pattern as the active-games list, but fed from data.remoteGames. Taps go to
     * onFriendsGameSelected.
     */
    private void updateFriendsGames(DashboardData data) {
        if (data.remoteGames.size() > 0) {
            noFriendsGamesLayout.setVisibility(View.GONE);
            friendsGamesList.setVisibility(View.VISIBLE);
            friendsGamesList.setAdapter(new GamesListAdapter(getActivity(), R.layout.listitem_for_gameslist, data.remoteGames, data.user));
            friendsGamesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, final View view,
                                        int position, long id) {
                    final DashboardData.Game item = (DashboardData.Game) parent
                            .getItemAtPosition(position);

                    if (listener != null) {
                        listener.onFriendsGameSelected(item);
                    }

                }
            });
        } else {
            friendsGamesList.setVisibility(View.GONE);
            noFriendsGamesLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Until this is called, taps only switch panels and onResume defers its refresh.
     */
    public void setListener(ActivityDashboard.DashboardCallbacks l) {
        listener = l;

    }

    /**
     * Rebuilds both lists from the given data; the views must already exist.
     */
    public void refreshGames(DashboardData data) {


        updateActiveGames(data);
        updateFriendsGames(data);
    }

    /**
     * The state is stored before the views change, so getContentState in the callback reports the
     * new panel.
     */
    private void setContent(ContentState state) {
        contentState = state;
        if (contentState == ContentState.CONTENT_ACTIVE_GAMES) {
            showActiveGames();
        } else if (contentState == ContentState.CONTENT_JOIN_GAME) {
            showJoinGame();

        }
    }

    /**
     * Primary colours plus clickable marks the button for the panel that is not currently shown.
     */
    private void activateButton(FButton button) {
        button.setButtonColor(getResources().getColor(R.color.primary));
        button.setShadowColor(getResources().getColor(R.color.primary_shadow));
        button.setClickable(true);
    }

    /**
     * Both the body and the shadow get the same muted colour, which flattens the button, and taps
     * are disabled.
     */
    private void deactivateButton(FButton button) {
        button.setButtonColor(getResources().getColor(R.color.primary_new_shadow));
        button.setShadowColor(getResources().getColor(R.color.primary_new_shadow));
        button.setClickable(false);
    }
}
