/*
 * Wraps the in-app billing service for one premium product that can be bought under a normal or a
 * sale SKU. The constructor binds to the store's billing service, and the connection callback
 * keeps the binder in billingService, which is null until the bind completes and again after a
 * disconnect. A purchase starts from showPremiumDialog or purchase and goes to launchBuyFlow,
 * which fetches a buy intent off the UI thread and starts it with request code 1001. The host
 * activity has to forward that result to onActivityResult. Both onActivityResult and
 * restorePurchases record success in the premium field and the offline_map_access preference and
 * notify the listener, and disconnect releases the binding.
 */
package com.beldario.appid0.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.flurry.android.FlurryAgent;
import com.beldario.appid0.R;
import com.beldario.appid0.callbacks.LifecycleCallbacks;
import com.beldario.appid0.helper.MyPreferencesManager;
import com.beldario.appid0.helper.Settings;
import com.beldario.appid0.sale.SaleActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

    final String tag = "BillingHelper";
    private Context context;
    /**
     * Cached premium state that starts false and is changed only by onActivityResult and
     * restorePurchases, so purchase and the buy button report already-premium only after one of
     * those has run.
     */
    private boolean premium = false;
    /**
     * Optional; when set, it gets refreshView and then dispose each time a purchase or restore
     * finds a premium SKU.
     */
    private LifecycleCallbacks listener;
    /**
     * Assigned and cleared by connection; restorePurchases skips its query while this is null, and
     * in launchBuyFlow a null value ends in the generic catch and is shown as a failed buy.
     */
    IInAppBillingService billingService;

    /**
     * Map label from the constructor, passed as the second argument of every buy analytics call.
     */
    private String source = "";
    /**
     * Empty until setAdType runs; it is appended to the start-buy and end-buy values, e.g. "start
     * buy alert" after showPremiumDialog, otherwise "start buy " with a trailing space.
     */
    private String adLabel = "";

    private MyPreferencesManager prefs;

    /**
     * When true, the OK or cancel buttons of the dialogs here finish the context, which then has
     * to be an Activity for the cast to succeed.
     */
    private boolean finishOnClose = false;

    // The buy prompt that started the purchase; it is closed once the purchase succeeds.
    private AlertDialog purchaseDialog;

    /**
     * Either SKU counts as premium in onActivityResult and restorePurchases; launchBuyFlow picks
     * one by its sale flag.
     */
    private String premiumSku = "offline_map_access";
    private String saleSku = "offline_map_access_sale";

    /**
     * Where the buy prompt came from; setAdType turns it into adLabel.
     */
    private enum AdType{
        BANNER,
        ALERT
    }

    // Service Connection
    public ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the reference gone, restorePurchases returns the cached premium value until the
            // service connects again.
            billingService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Converts the raw binder to the AIDL interface; this arrives asynchronously after
            // bindService, so calls made right after construction can still find billingService
            // null.
            billingService = IInAppBillingService.Stub.asInterface(service);
        }
    };

    /**
     * Binding starts here and is released only by disconnect.
     */
    public BillingHelper(Context context, boolean finishOnClose, String mapLabel) {
        // Set Source
        source = mapLabel;

        // Set context of caller
        this.context = context;
        this.finishOnClose = finishOnClose;

        // Create preferences manager instance
        prefs = new MyPreferencesManager(context);

        // Create service intent object
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limiting the intent to the store package makes it an explicit service intent, which
        // bindService requires on Android 5.0 and later.
        intent.setPackage("com.android.vending");
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

    }

    /**
     * Logs a "billing error" analytics event with one parameter, keyed by the label and holding
     * the app id, then shows a non-cancelable alert so the user has to press OK, which finishes
     * the activity when finishOnClose is set.
     */
    private void showError(String label) {

        Map<String,String> params = new HashMap<String,String>();
        String appid = new Settings().getAppId(context);
        params.put(label, appid);
        FlurryAgent.logEvent("billing error", params);

        // Show error alert
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage("Billing error!");
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(finishOnClose) {
                    ((Activity)context).finish();
                }
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Unlike the other alerts this one stays cancelable, so closing it with back skips the finish
     * call.
     */
    private void showAlreadyPremium() {

        // Show alert with dialog
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setMessage(context.getString(R.string.you_already_premium));
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(finishOnClose) {
                    ((Activity)context).finish();
                }
            }
        });
        alert.show();
    }

    /**
     * Analytics and the ALERT ad type are recorded only when the context is a BillingActivity; Buy
     * then goes to launchBuyFlow with the normal SKU unless premium is already known.
     */
    public void showPremiumDialog() {

        // Send analytics
        if(context instanceof  BillingActivity) {
            ((BillingActivity)context).logEventWithParam("buy", source, "show alert");
            setAdType(AdType.ALERT);
        }

        // Create alert
        final AlertDialog.Builder alert = new AlertDialog.Builder(context);
        String message = "Premium. " + context.getString(R.string.you_get_no_ads_offline_search_offline_routing);
        alert.setMessage(message);
        alert.setPositiveButton(context.getString(R.string.buy), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(premium) {
                    // If user already premium show about this
                    showAlreadyPremium();
                } else {
                    // Launch buy flow
                    launchBuyFlow(false);
                }
            }
        });
        alert.setNegativeButton(context.getString(R.string.default_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(finishOnClose) {
                    ((Activity)context).finish();
                }
            }
        });
        alert.setCancelable(false);
        alert.show();
    }

    /**
     * Accepts the purchase only when resultCode is RESULT_OK, the purchase data JSON is present
     * and its productId is one of the two SKUs. Every other path ends in showError, with a label
     * naming the check that failed.
     */
    public void onActivityResult(int resultCode, Intent data) {

        // data != null
        if(data == null) {
            showError("data == nullz");
            return;
        }

        // Get params from billing module result
        int response = data.getIntExtra("RESPONSE_CODE", 0);
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String purchaseSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        if (resultCode == Activity.RESULT_OK && purchaseData != null) {
            try {
                // A missing productId key makes getString throw, which ends in the JSONException
                // branch.
                JSONObject o = new JSONObject(purchaseData);
                String productId = o.getString("productId");
                if (productId != null && (productId.equals(premiumSku) || productId.equals(saleSku))) {

                    if(context instanceof  BillingActivity) {
                        ((BillingActivity)context).logEventWithParam("buy", source, "end buy " + adLabel);
                        ((BillingActivity)context).logEventWithParam("activation", "buy", "load");
                    }

                    if(context instanceof SaleActivity) {
                        ((SaleActivity)context).logFlurryEvent("buy", source, "end buy");
                        ((SaleActivity)context).logFlurryEvent("activation", "buy", "load");
                    }

                    // User is premium now
                    prefs.saveIntPreferences("offline_map_access", 1);
                    premium = true;

                    if(listener != null) {
                        Log.d("BillingHelper", "onBilling != null");
                        listener.refreshView();
                        listener.dispose();
                    }

                    // Closes the prompt given to setPurchaseDialog, if it is still showing, before
                    // the success alert opens.
                    if(purchaseDialog != null && purchaseDialog.isShowing()) {
                        purchaseDialog.dismiss();
                    }

                    // Show alert for user
                    AlertDialog.Builder alert = new AlertDialog.Builder(context);
                    alert.setMessage(context.getString(R.string.now_you_have_premium));
                    alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(finishOnClose) {
                                ((Activity)context).finish();
                            }
                        }
                    });
                    alert.setCancelable(false);
                    alert.show();

                } else {
                    showError("Invalid SKU");
                }

            } catch (JSONException e) {
                showError("JSONException");
            }

        } else {
            showError("Invalid code");
        }

    }

    /**
     * Each of the two enum values sets its own label, and a later call overwrites the earlier one.
     */
    public void setAdType(AdType type) {
        if(type.equals(BillingHelper.AdType.BANNER)) {
            adLabel = "banner";
        }
        if(type.equals(BillingHelper.AdType.ALERT)) {
            adLabel = "alert";
        }
    }

    public void setListener(LifecycleCallbacks listener) {
        this.listener = listener;
    }

    public void setPurchaseDialog(AlertDialog dialog) {
        this.purchaseDialog = dialog;
    }

    /**
     * Same check as the dialog's Buy button, but the caller chooses the sale SKU.
     */
    public void purchase(boolean sale) {
        if(premium) {
            // If user already premium show about this
            showAlreadyPremium();
        } else {
            // Launch buy flow
            launchBuyFlow(sale);
        }
    }

    /**
     * Queries owned in-app items synchronously with API version 3 and returns whether a premium
     * SKU is owned. A match saves 1, notifies the listener and closes dialog, and a successful
     * query with no match saves 0 and returns false. A null service or a nonzero response code
     * returns the cached premium value unchanged. Null lists or a RemoteException show a toast and
     * return false without touching the stored flag.
     */
    public boolean restorePurchases(AlertDialog dialog) {

        try {

            if(billingService != null) {
                Bundle ownedItems = billingService.getPurchases(3, context.getPackageName(), "inapp", null);
                int response = ownedItems.getInt("RESPONSE_CODE");

                if (response == 0) {

                    // Get list of items
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

                    if (purchaseDataList == null) {
                        Toast.makeText(context, "purchaseDataList is null", Toast.LENGTH_LONG).show();
                        return false;
                    } else if (ownedSkus == null) {
                        Toast.makeText(context, "ownedSkus is null", Toast.LENGTH_LONG).show();
                        return false;
                    } else {
                        // Loops over the data list's size and reads the SKU at the same index from
                        // ownedSkus, skipping null SKUs.
                        for (int i = 0; i < purchaseDataList.size(); ++i) {

                            // Get premium sku
                            String sku = ownedSkus.get(i);

                            if(sku == null) {
                                continue;

                            } else {
                                if(sku.equals(premiumSku) || sku.equals(saleSku)) {

                                    // User is premium now
                                    prefs.saveIntPreferences("offline_map_access", 1);
                                    premium = true;

                                    Log.d("BillingHelper", "User is premium");

                                    if (listener != null) {
                                        listener.refreshView();
                                        listener.dispose();
                                    }

                                    if(dialog != null && dialog.isShowing()) {
                                        dialog.dismiss();
                                    }

                                    // Stops at the first premium SKU, so later items are not
                                    // examined.
                                    return premium;
                                }
                            }

                        }

                        // There is no premium purchases
                        prefs.saveIntPreferences("offline_map_access", 0);
                        premium = false;
                        return premium;
                    }

                }

            }
        } catch (RemoteException ex) {
            Toast.makeText(context, "Billing RemoteException", Toast.LENGTH_LONG).show();
            return false;
        }
        return premium;
    }

    /**
     * Releases the binding opened by the constructor.
     */
    public void disconnect() {
        // Service unbind
        context.unbindService(connection);
    }

    /**
     * Requests a buy intent for the chosen SKU on a background thread and launches it from the
     * context, which has to be an Activity. Result 1 waits for onActivityResult. Result 2, from
     * service response 7, means the item is already owned and shows the already-premium alert.
     * Result 0 covers every other response and any exception, and is shown as an "Invalid buy"
     * error.
     */
    public void launchBuyFlow(final boolean sale) {

        // Run asynchronously
        AsyncTask<Void, Void, Integer> task  = new AsyncTask<Void, Void, Integer>() {

            // Local codes passed from doInBackground to onPostExecute.
            private int RESULT_FAILED = 0;
            private int RESULT_SUCCESS = 1;
            private int RESULT_ALREADY_OWNED = 2;

            @Override
            protected void onPreExecute() {
                // Start-buy events go to whichever of the two activity types hosts this helper,
                // and other contexts log nothing.
                if(context instanceof BillingActivity) {
                    ((BillingActivity)context).logEventWithParam("buy", source, "start buy " + adLabel);
                }
                if(context instanceof SaleActivity) {
                    ((SaleActivity)context).logFlurryEvent("buy", source, "start buy");
                }
            }

            @Override
            protected Integer doInBackground(Void... args) {
                try {

                    String sku;
                    if(sale) {
                        sku = saleSku;
                    } else {
                        sku = premiumSku;
                    }

                    // Uses billing API version 3 with the in-app item type.
                    Bundle buyIntentBundle = billingService.getBuyIntent(3,
                            context.getPackageName(), sku, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
                    int response = buyIntentBundle.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        // Buy intent received, start the purchase flow
                        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                        ((Activity) context).startIntentSenderForResult(pendingIntent.getIntentSender(),
                                1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                                Integer.valueOf(0));

                        return RESULT_SUCCESS;

                    } else {
                        // Buy intent request failed
                        if (response == 7) {
                            // Already have this item
                            return RESULT_ALREADY_OWNED;
                        } else {
                            // If other errors
                            return RESULT_FAILED;
                        }
                    }

                } catch (RemoteException ex) {
                    // Billing service call failed
                    Log.d("BillingHelper", "RemoteException");
                    return RESULT_FAILED;

                } catch (IntentSender.SendIntentException ex) {
                    // startIntentSenderForResult exception
                    Log.d("BillingHelper", "SendIntentException");
                    return RESULT_FAILED;

                } catch (Exception ex) {
                    // Any other fails
                    return RESULT_FAILED;
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                handleResult(result);
            }

            // Runs on the UI thread through onPostExecute, so it can show dialogs directly;
            // success shows nothing because onActivityResult reports that outcome.
            protected void handleResult(Integer result) {

                // If success
                if(result == RESULT_SUCCESS) {
                    // Wait for tracking result
                    Log.d("BillingHelper", "Billing is success");

                } else {
                    // If fails
                    if(result == RESULT_FAILED) {
                        // Failed buying, show error to user
                        showError("Invalid buy");

                    } else {
                        // Already have item, show dialog
                        showAlreadyPremium();
                    }
                }

            }
        };

        // If have 11th SDK or higher
        if (Build.VERSION.SDK_INT >= 11) {
            // From API 11 on, plain execute runs tasks one at a time on a shared serial executor,
            // so the thread pool keeps this task from waiting behind other AsyncTasks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);

        } else {
            task.execute();
        }

    }

    /**
     * Waits 1000 ms before restoring, giving the binding started in the constructor time to
     * connect. The Handler uses the calling thread's looper, so this has to be called from a
     * thread that has one, such as the UI thread, and null means no dialog is closed.
     */
    public void checkPremiumLater() {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                restorePurchases(null);
            }
        }, 1000);

    }

}
