/*
 * Shows one list row per unlocked race level from the dashboard session and starts a level when a
 * row is tapped. Data arrives through the callback's onDataUpdated or from the listener on resume,
 * both going to showRaceLevels. That method also passes the user to the home banner loader. The
 * page can show a tooltip for a single key on demand. It extends Fragment directly, unlike pages
 * built on BaseDashboardFragment, so it has no shutdown warning refresh.
 */
package com.garvelor.moneyrace2.library.dashboard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.RaceLevelAdapter;
import com.garvelor.moneyrace2.library.TooltipHelper;
import com.garvelor.moneyrace2.library.TutorialText;
import com.garvelor.moneyrace2.library.dashboard.homebanner.BannerLoader;
import com.garvelor.moneyrace2.library.dashboard.homebanner.BannerView;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;

import java.util.ArrayList;

public class RaceLevelsFragment extends Fragment {

    DashboardCallback callback;
    ListView levelList;

    ActivityDashboard.DashboardCallbacks listener;
    public TooltipHelper tooltipHelper;
    /**
     * Set true when onResume runs before a listener is attached, and cleared once a resume finds
     * one.
     */
    public Boolean pendingTooltip = false;

    BannerLoader bannerLoader;

    /**
     * Builds and stores the callback: showData does nothing, onDataUpdated redraws the levels,
     * tooltips go to handleTooltip and the page id is 0.
     */
    public DashboardCallback createCallback () {
        callback = new DashboardCallback() {

            @Override
            public void showData(DashboardData sessionData) {

            }

            @Override
            public void onDataUpdated(DashboardData sessionData) {
                showRaceLevels(sessionData);
            }

            @Override
            public Boolean handleTooltip(String key) {
                return RaceLevelsFragment.this.handleTooltip(key);
            }

            @Override
            public int getPageId() {
                return 0;
            }
        };

        return callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup v = (ViewGroup)inflater.inflate(R.layout.fragment_dashboard_main, container, false);

        levelList = (ListView)v.findViewById(R.id.ListViewRaceLevels);

        // The tooltip layout must exist in this page's layout; handleTooltip anchors tooltips on
        // levelList through this helper.
        tooltipHelper = new TooltipHelper((ToolTipRelativeLayout) v.findViewById(R.id.tooltip_layout));

        // The banner container starts hidden; BannerLoader decides what to show on each data
        // update.
        setupBanner(v);
        return v;
    }

    private void setupBanner (ViewGroup v) {
        RelativeLayout bannerContainer = (RelativeLayout)v.findViewById(R.id.rl_home_banner_container);
        bannerContainer.setVisibility(View.GONE);
        BannerView host = new BannerView(getActivity(), bannerContainer);
        bannerLoader = new BannerLoader(host);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a listener the levels are not drawn until onDataUpdated arrives.
        if (listener != null) {
            pendingTooltip = false;
            showRaceLevels(listener.getSession());
        }
        else {
            pendingTooltip = true;
        }

    }

    public static RaceLevelsFragment newInstance(String text) {
        RaceLevelsFragment f = new RaceLevelsFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);

        f.setArguments(b);

        return f;
    }

    /**
     * Only the first level tooltip key is handled. It shows the tutorial title for that key over
     * the level list for a duration of 5000 and returns true. Any other key returns false so the
     * caller can try another page, and a null key throws.
     */
    private Boolean handleTooltip(String key) {
        if (key.equals("dashboard_tooltip_first_level")) {

            String text = TutorialText.getTutorialTitle(key, getActivity());
            tooltipHelper.show(getActivity(), levelList, text, 5000);
            return true;
        }

        return false;
    }

    public void setListener (ActivityDashboard.DashboardCallbacks listener) {
        this.listener = listener;
    }

    /**
     * Requires onCreateView to have run, since levelList and bannerLoader are set there; a call
     * earlier throws.
     */
    public void showRaceLevels (DashboardData dashboardData) {
        ArrayList<DashboardData.RaceLevel> levels = dashboardData.buildRaceLevels();

        levelList.setAdapter(new RaceLevelAdapter(getActivity(), R.layout.listitem_for_racelevel, levels));

        levelList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView parent, View v, int position, long id) {

                DashboardData.RaceLevel level = (DashboardData.RaceLevel) parent.getItemAtPosition(position);
                // The listener only gates the tap; the level is started through the hosting
                // activity, which must be an ActivityDashboard or the cast throws.
                if (listener != null) {
                    ((ActivityDashboard) getActivity()).playLevel(level.level);
                }
            }
        });

        // The banner is loaded after the list on every data update.
        bannerLoader.load(dashboardData.user);
    }

}
