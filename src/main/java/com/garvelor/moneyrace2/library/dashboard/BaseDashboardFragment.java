package com.garvelor.moneyrace2.library.dashboard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.garvelor.moneyrace2.library.AppUtils;
import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.MyApplication;
import com.garvelor.moneyrace2.library.shutdown.ShutdownConfigStore;
import com.garvelor.moneyrace2.library.shutdown.ShutdownState;

/**
 * Pages share a refresh path: the shutdown warning is updated first, then the subclass hook runs
 * each time the page becomes visible to the user, or once its view is made if it was made visible
 * before.
 */
public abstract class BaseDashboardFragment extends Fragment {

    protected Boolean isMultiplayerOpen () {
        ShutdownState shutdownState = ShutdownState.getInstance();
        return shutdownState.isOpen();
    }

    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && getView() != null) {
            refreshContent();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getUserVisibleHint()) {
            refreshContent();
        }
    }

    private void refreshContent () {
        updateShutdownWarning();

        onRefreshContent();
    }

    private void updateShutdownWarning() {
        // Runs once the view exists: the visibility hint can arrive before onCreateView.
        TextView shutdownWarning = (TextView)getView().findViewById(R.id.tv_multiplayer_shutdown_warning);
        ShutdownState shutdownState = ShutdownState.getInstance();

        Boolean isShutdown = shutdownState.isWarning();
        String shutdownMessage = shutdownState.getConfig().getWarningMessage();
        // The banner shows only when a shutdown is active and the state carries non-empty text;
        // the text may then be swapped for the ShutdownInfo message.
        if (isShutdown && AppUtils.isNotEmptyText(shutdownMessage)) {
            shutdownWarning.setVisibility(View.VISIBLE);

            if (MyApplication.useShutdownInfoMessage) {
                shutdownMessage = ShutdownConfigStore.getInstance().getConfig().getWarningMessage();
            }

            shutdownWarning.setText(shutdownMessage);
        }
        else {
            shutdownWarning.setVisibility(View.GONE);
        }
    }

    protected abstract void onRefreshContent();

}
