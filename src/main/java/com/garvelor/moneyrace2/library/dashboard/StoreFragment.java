/*
 * Dashboard store page that shows a premium banner and a list of add-on items, with prices fetched
 * from the billing backend chosen by BillingManager.detectMode (1 for Google Play Billing, 2 for
 * the Amazon store). A purchase-status pass starts from onResume or showData. It updates the
 * banner, sends analytics at most once per refresh interval, and requests product data. Google
 * answers through onProductDetails and Amazon through onProductDataResponse and then
 * onProductsLoaded. Both turn the products into ProductSummary entries, record the premium price,
 * and hand the entries to showAddOns, which writes them into the list adapter on the UI thread.
 * The recorded premium price is passed to the listener when the banner is tapped.
 */
package com.garvelor.moneyrace2.library.dashboard;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.garvelor.moneyrace2.library.R;
import com.garvelor.moneyrace2.library.StoreAdapter;
import com.garvelor.moneyrace2.library.StringIds;
import com.garvelor.moneyrace2.library.analytics.events.CtaGenericEngagedEvent;
import com.garvelor.moneyrace2.library.analytics.events.CtaGenericShownEvent;
import com.garvelor.moneyrace2.library.analytics.events.CtaRewardedAdShownEvent;
import com.garvelor.moneyrace2.library.billing.BillingManager;
import com.garvelor.moneyrace2.library.billing.ShopItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Receives Amazon store responses. onCreateView registers it as the listener only when the Amazon
 * mode is detected.
 */
public class StoreFragment extends Fragment implements com.amazon.device.iap.PurchasingListener {

    public static StoreFragment newInstance(String text) {

        StoreFragment f = new StoreFragment();
        Bundle b = new Bundle();
        b.putString("msg", text);
        f.setArguments(b);
        return f;
    }

    RelativeLayout moneyRacePremium;
    ListView addOnsList;

    ActivityDashboard.DashboardCallbacks listener;
    DashboardCallback callbacks;
    /**
     * Minimum gap, in milliseconds, between two rounds of banner and free-spins analytics events.
     */
    private final Integer refreshIntervalMs = 5000;
    /**
     * Stays null until a price response includes money_race_premium; a banner tap before that
     * passes null to the listener.
     */
    private String premiumPrice = null;
    /**
     * Starts at epoch zero, so the first check in isRefreshDue always counts as due.
     */
    private Date lastRefresh = new Date(0);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.fragment_dashboard_store, container, false);
        moneyRacePremium = (RelativeLayout) rootView.findViewById(R.id.rl_money_race_premium);
        // A banner tap does nothing without a listener. Otherwise it logs an engagement event and
        // then asks for the premium overlay with the price recorded so far.
        moneyRacePremium.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (listener != null) {
                    trackBannerClick();
                    listener.onPremiumOverlayRequested(premiumPrice);
                }
            }
        });

        addOnsList = (ListView) rootView.findViewById(R.id.ListViewAddOns);

        Activity a = getActivity();
        // The adapter starts with ShopItem's full item list; prices are added later through
        // showAddOns.
        final ArrayList<ShopItem> addonsList = ShopItem.getAllItems(a);

        addOnsList.setAdapter(new StoreAdapter(getActivity(), R.layout.listitem_for_storelist, addonsList));
        addOnsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                final ShopItem item = (ShopItem) parent
                        .getItemAtPosition(position);
                if (listener != null) {
                    listener.onStoreItemSelected(item);
                }
            }

        });

        // mode 2 is the Amazon store, which reports back through this listener
        if (BillingManager.detectMode(a) == 2) {
            // Registered with the application context, so the registration does not hold on to
            // this activity.
            com.amazon.device.iap.PurchasingService.registerListener(a.getApplicationContext(), this);
        }

        return rootView;
    }

    private String getCtaType() {
        return getString(StringIds.analytics_event_cta_type_storebanner);
    }

    /**
     * Reports a rewarded-ad "shown" event for a free-spins reward of 5 spins.
     */
    private void logFreeSpinsShown() {
        final Integer numSpins = 5;
        new CtaRewardedAdShownEvent(getContext(), "store_item_reward",
                "free_spins",
                "spins",
                numSpins).send();
    }

    private void trackBannerClick() {
        new CtaGenericEngagedEvent(getContext(),
                getCtaType(),
                "buy_premium_banner").send();
    }

    private void trackBannerImpression() {
        new CtaGenericShownEvent(getContext(), getCtaType(),
                "buy_premium_banner").send();
    }

    /**
     * Re-runs the purchase-status pass when a listener exists, then redraws the add-on list. Any
     * exception from the adapter cast or the redraw is printed and ignored.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (listener != null) {
            onPurchaseStatus(listener.getSession());
        }

        try {
            ((StoreAdapter) (addOnsList.getAdapter())).notifyDataSetChanged();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * The requested keys are the available shop keys plus the premium id. In mode 1 the query goes
     * through the listener's billing manager, so nothing is requested while the listener is null.
     * In mode 2 the keys become a set, which drops duplicates, and the answer arrives later in
     * onProductDataResponse. Any other mode requests nothing.
     */
    private void loadProducts() {
        FragmentActivity a = getActivity();
        ArrayList<String> skus = ShopItem.getAvailableKeys(a);
        skus.add("money_race_premium");
        int mode = BillingManager.detectMode(a);
        // 1: Google Play billing, 2: Amazon store
        if (mode == 1) {
            if (listener != null) {
                final ProductDetailsResponseListener productDetailsListener = new ProductDetailsResponseListener() {
                    @Override
                    public void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails) {
                        StoreFragment.this.onProductDetails(productDetails);
                    }


                };
                // The billing result is not checked. The product list goes straight to
                // onProductDetails, which copes with a null list.
                listener.getBillingManager().queryProducts(skus, productDetailsListener);
            }
        } else if (mode == 2) {
            Set<String> skuSet = new HashSet<>();
            skuSet.addAll(skus);
            com.amazon.device.iap.PurchasingService.getProductData(skuSet);
        }
    }


    /**
     * Throttles the analytics only; lastRefresh moves just when events are sent. For example,
     * calls at 0 ms, 3000 ms and 5200 ms send at 0 ms (due against epoch zero), skip at 3000 ms
     * (3000 < 5000), and send again at 5200 ms (5200 - 0 >= 5000).
     */
    private void refreshIfDue(Boolean premiumVisible) {
        if (!isRefreshDue()) {
            return;
        }
        if (premiumVisible) {
            trackBannerImpression();
        }
        logFreeSpinsShown();
        lastRefresh = new Date();
    }


    private Boolean isRefreshDue() {
        final Date now = new Date();
        return (now.getTime() - lastRefresh.getTime()) >= refreshIntervalMs;
    }


    /**
     * Page id 1. showData runs the full purchase-status pass, including a new product query.
     * onDataUpdated only re-checks the banner.
     */
    public DashboardCallback createCallbacks() {

        callbacks = new DashboardCallback() {
            @Override
            public int getPageId() {
                return 1;
            }

            @Override
            public void showData(DashboardData data) {
                StoreFragment.this.onPurchaseStatus(data);
            }

            @Override
            public void onDataUpdated(DashboardData data) {
                StoreFragment.this.onAddOnsChanged(data);
            }

            @Override
            public Boolean handleTooltip(String id) {
                return false;
            }

        };
        return callbacks;
    }

    /**
     * Needs data.user to be non-null. Every call queries products again, because only the
     * analytics are throttled by refreshIfDue.
     */
    public void onPurchaseStatus(DashboardData data) {
        Boolean isPremiumVisible = updateVisibility(data.user.isPremium());
        refreshIfDue(isPremiumVisible);
        loadProducts();
    }

    public void setListener(ActivityDashboard.DashboardCallbacks l) {
        listener = l;

    }

    /**
     * The banner is shown only to users who are not premium. The return value tells refreshIfDue
     * whether an impression can be logged.
     */
    private Boolean updateVisibility(Boolean isPremium) {
        if (negate(isPremium)) {
            moneyRacePremium.setVisibility(View.VISIBLE);
            return true;
        } else {
            moneyRacePremium.setVisibility(View.GONE);
            return false;
        }
    }


    /**
     * The product map is also stored in the static BillingManager.products, where other code that
     * reads that field can see it.
     */
    @Override
    public void onProductDataResponse(ProductDataResponse productDataResponse) {
        BillingManager.products = productDataResponse.getProductData();
        onProductsLoaded(productDataResponse.getProductData());
    }

    @Override
    public void onPurchaseResponse(com.amazon.device.iap.model.PurchaseResponse purchaseResponse) {
        switch (purchaseResponse.getRequestStatus()) {
            case SUCCESSFUL:
                final com.amazon.device.iap.model.Receipt data = purchaseResponse.getReceipt();
                if (listener != null) {
                    listener.getBillingManager();
                    data.getReceiptId();
                    // this path always ends in a NullPointerException
                    throw null;
                }
                break;
        }
    }

    @Override
    public void onUserDataResponse(com.amazon.device.iap.model.UserDataResponse response) {

    }

    @Override
    public void onPurchaseUpdatesResponse(com.amazon.device.iap.model.PurchaseUpdatesResponse response) {
        final com.amazon.device.iap.model.PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
        // the request status is read but not acted on
        status.ordinal();
    }

    /**
     * An empty list returns early and leaves the current prices in place. The adapter update is
     * posted to the UI thread because billing callbacks can arrive on other threads.
     * requireActivity throws if the fragment is no longer attached.
     */
    private void showAddOns(final List<BillingManager.ProductSummary> summaries) {
        if (summaries.size() < 1) {
            return;
        }
        requireActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final StoreAdapter adapter = (StoreAdapter) (addOnsList.getAdapter());
                adapter.setPrices(summaries);
                adapter.notifyDataSetChanged();
            }
        });
    }

    public void onAddOnsChanged(DashboardData data) {
        // Only the banner is updated here; no analytics are sent and no products are queried.
        updateVisibility(data.user.isPremium());

    }

    /**
     * Plain logical NOT on the boxed flag; a null value throws when it is unboxed.
     */
    private Boolean negate(Boolean b) {
        if (b) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Each Google product becomes a summary. The premium price is taken from the one-time purchase
     * offer of the money_race_premium product. A null list produces no summaries, so showAddOns
     * returns without changes.
     */
    public void onProductDetails(List<ProductDetails> list) {
        final ArrayList<BillingManager.ProductSummary> summaries = new ArrayList<BillingManager.ProductSummary>();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                final ProductDetails pd = list.get(i);
                summaries.add(new BillingManager.ProductSummary(pd));
                if (pd.getProductId().equals("money_race_premium")) {
                    premiumPrice = pd.getOneTimePurchaseOfferDetails().getFormattedPrice();
                }
            }
        }
        showAddOns(summaries);

    }

    /**
     * Amazon variant of onProductDetails. The premium product is recognised by its map key, and
     * its price string is stored as it is.
     */
    public void onProductsLoaded(Map<String, Product> products) {
        final ArrayList<BillingManager.ProductSummary> summaries = new ArrayList<BillingManager.ProductSummary>();
        if (products != null) {

            for (Map.Entry<String, Product> kvp : products.entrySet()) {
                final String key = kvp.getKey();
                final Product p = kvp.getValue();
                summaries.add(new BillingManager.ProductSummary(p));
                if (key.equals("money_race_premium")) {
                    premiumPrice = p.getPrice();
                }
            }
        }
        showAddOns(summaries);

    }
}
