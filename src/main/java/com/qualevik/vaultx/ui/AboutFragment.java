/*
 * Shows the About screen: product version, storage usage, last access time, and buttons for help,
 * re-enrolment, sending the activation code, the tutorial and sign-out. Setup happens in
 * onActivityCreated, which creates the handler, settings and vault store, then calls update with
 * the current account. update posts a runnable through the handler that fills the text views and
 * the progress bar. Because the fragment is retained across configuration changes, onDestroyView
 * drops view references, listeners and pending callbacks, and onAttach reconnects an
 * activation-code dialog that is still shown.
 */
package com.qualevik.vaultx.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.qualevik.Settings;
import com.qualevik.api.Helper;
import com.qualevik.api.ui.robosherlock.fragment.RoboSherlockFragment;
import com.qualevik.identityx.FileUtils;
import com.qualevik.identityx.api.util.Strings;
import com.qualevik.identityx.model.VaultStoreFactory;
import com.qualevik.identityx.ui.Constants;
import com.qualevik.vaultx.api.VaultAccount;
import com.qualevik.vaultx.api.VaultStore;
import com.qualevik.vaultx.ui.dialog.BusyIndicator;
import com.qualevik.vaultx.ui.dialog.VaultUIUtils;
import com.qualevik.vaultx.ui.dialog.XDialogFragment;
import com.zenrivio.personallocker.R;

import java.lang.ref.WeakReference;

import roboguice.inject.InjectView;

/*******************************************************
 * AboutFragment.java
 * <p/>
 * <pre>
 * Fragment showing the About section
 * </pre>
 *******************************************************/
public class AboutFragment extends RoboSherlockFragment implements OnUpdateFragmentListener, View.OnClickListener, XDialogFragment.ActionDialogListener {

    /**
     * Set in onActivityCreated and cleared in onDestroyView; the click handlers and onUpdate rely
     * on it between those two calls.
     */
    private VaultStore vaultStore;

    private VaultUIUtils infoDialog;

    /**
     * Rebuilt on each re-enrol click and also passed to the host through setBusyIndicator.
     */
    private BusyIndicator busyIndicator;

    // UI
    XDialogFragment dialogFragment;

    @InjectView(R.id.signOut)
    TextView signOut;

    @InjectView(R.id.myAccount)
    TextView myAccount;

    @InjectView(R.id.storageDetails)
    TextView storageDetails;

    @InjectView(R.id.lastAccessedDetails)
    TextView lastAccessedDetails;

    @InjectView(R.id.btnSendActivationCode)
    Button btnSendActivationCode;

    @InjectView(R.id.btnTutorial)
    Button btnTutorial;

    @InjectView(R.id.btnNeedToReEnroll)
    Button btnNeedToReEnroll;

    @InjectView(R.id.btnHelpTips)
    Button btnHelpTips;

    @InjectView(R.id.progressBar)
    ProgressBar progressBar;

    @InjectView(R.id.progressBarText)
    TextView progressBarText;

    @InjectView(R.id.title)
    TextView title;

    // Storage
    private Settings settings;

    /**
     * Queues update runnables on the thread that created it in onActivityCreated, and holds the
     * host only weakly.
     */
    private AboutFragmentHandler aboutFragmentHandler;

    private AboutUpdateRunnable aboutUpdateRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is retained, so its fields survive activity recreation; this is why
        // onDestroyView must drop view and activity-bound references.
        setRetainInstance(true);
    }

    /**
     * The title is stored in the arguments bundle under the key "title"; the heading text itself
     * is set from resources in onActivityCreated.
     */
    public static AboutFragment newInstance(String title) {
        AboutFragment aboutFragment = new AboutFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        aboutFragment.setArguments(args);
        return aboutFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.about_fragment, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // After recreation, a shown activation-code dialog survives under its tag; reattaching
        // this fragment as its listener lets its Close button reach actionListener again.
        if (getActivity().getSupportFragmentManager() != null) {
            dialogFragment = (XDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("unableSendActivationCode");
            if (dialogFragment != null)
                dialogFragment.setListener(this);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires the host to be a MainFileNavActivity.
        aboutFragmentHandler = new AboutFragmentHandler((MainFileNavActivity) getActivity());
        settings = new Settings(getActivity());
        vaultStore = VaultStoreFactory.getVaultStore(getActivity());

        title.setText(getString(R.string.about_title, getString(R.string.short_prod_name)));

        btnHelpTips.setOnClickListener(this);
        btnNeedToReEnroll.setOnClickListener(this);
        btnSendActivationCode.setOnClickListener(this);
        btnTutorial.setOnClickListener(this);

        signOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the vault id at click time, so it uses whatever account the store holds at
                // that moment.
                String vaultId = vaultStore.getAccount().getVaultId();
                vaultStore.getVaultStatus(vaultId, true);
            }
        });

        update(vaultStore.getAccount());
    }

    public void update(VaultAccount account) {

        // Does nothing for a null account or a detached fragment, because the runnable reads
        // resources and views through the activity.
        if (account != null && getActivity() != null) {
            aboutUpdateRunnable = new AboutUpdateRunnable((MainFileNavActivity) getActivity(), account) {

                @Override
                public void runWithParent(MainFileNavActivity parent, VaultAccount vaultAccount) {

                    // If getPackageInfo throws, the name stays null and the title falls back to
                    // one without a version; if only the split fails, the untrimmed name is kept.
                    String versionName = null;
                    try {

                        versionName = getActivity().getPackageManager().getPackageInfo(
                                getActivity().getPackageName(), 0).versionName;

                        // Keep only the first three parts of the version
                        String[] split = Strings.split(versionName, ".");

                        if (split!=null && split.length>2) {                			
                        	versionName = split[0] + "." + split[1] + "." + split[2]; 
                        }


                    } catch (Exception ex) {
                    }

                    if (versionName != null) {

                    	myAccount.setText(getString(R.string.my_account_title, getString(R.string.short_prod_name), versionName));
                    } else {
                    	myAccount.setText(getString(R.string.my_account, getString(R.string.short_prod_name)));
                    }
                    double percentage;
                    double size, max;
                    long numOfFiles;

                    
                    size = account.getSizeInMB();
                    max = account.getMaxSizeInMB();

                    numOfFiles = account.getNumberOfFiles();

                    // A zero size short-circuits to 0 percent, which also avoids 0/0 yielding NaN
                    // when the maximum is zero as well.
                    if (size == 0){
                        percentage = 0;
                    } else {
                    	// Example: 45 MB used of 180 MB gives 45 / 180 * 100 = 25 percent.
                    	percentage =  size / max*100;
					}                       

                    String date = DateTime.getFormattedDate(account.getLastAccessDate());
                    String time = DateTime.getFormattedTime(account.getLastAccessDate());

                    // The used size shown is capped at the maximum, so an account over its limit
                    // reads as full; e.g. 250 of 200 displays as 200 of 200.
                    storageDetails.setText(getString(R.string.storage_details, numOfFiles, FileUtils.readableFileSize(getActivity(), account.getSize() > account.getMaxSize() ? account.getMaxSize() : account.getSize()), FileUtils.readableFileSize(getActivity(), account.getMaxSize())));
                    lastAccessedDetails.setText(getString(R.string.last_accessed_details, date, time));
                    // The bar gets the rounded value and the label is formatted with no decimals,
                    // so 12.4 shows as 12 in both places.
                    progressBar.setProgress((int) Math.round(percentage));
                    progressBarText.setText(String.format("%.0f",percentage)+"%");
                }
            };

            // Posting the runnable rather than running it directly lets onDestroyView cancel an
            // update that has not yet run.
            aboutFragmentHandler.post(aboutUpdateRunnable);

        }
    }

    @Override
    public void onUpdate() {
        if (getActivity() != null) {
            // Skipped when detached; this method only triggers the store refresh and does not
            // repaint the screen itself.
            vaultStore.refresh(null, false);
        }
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Displays local install of help
     *
     * @return success
     */
    private boolean showHelp() {
        // Any exception from building or starting the intent, including having no host activity,
        // yields false, so the caller shows the contact-support dialog instead.
        boolean result;
        try {
            Intent helpIntent = new Intent(getActivity(), HelpActivity.class);
            getActivity().startActivity(helpIntent);
            result = true;
        } catch (Exception ex) {
            result = false;
        }

        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing these keeps the retained fragment from holding views and objects tied to the
        // destroyed activity; onActivityCreated rebuilds them on the next attach.
        vaultStore = null;

        settings = null;
        dialogFragment = null;
        busyIndicator = null;

        btnHelpTips.setOnClickListener(null);
        btnNeedToReEnroll.setOnClickListener(null);
        btnSendActivationCode.setOnClickListener(null);
        btnTutorial.setOnClickListener(null);
        signOut.setOnClickListener(null);

        btnHelpTips = null;
        btnNeedToReEnroll = null;

        btnSendActivationCode = null;
        signOut = null;
        btnTutorial = null;

        // Must run before the handler is cleared, so no pending update touches views after they
        // are destroyed.
        aboutFragmentHandler.removeCallbacksAndMessages(null);
        aboutUpdateRunnable = null;

        aboutFragmentHandler = null;
    }

    /**
     * The info dialog's buttons need no follow-up here, so both callbacks are empty.
     */
    @Override
    public void vaultUIUtilPositiveClick(int action) {
    }

    @Override
    public void vaultUIUtilNegativeClick(int action) {
    }

    @Override
    public void onClick(View v) {
        if (v == btnHelpTips) {
            if (!showHelp()) {
                infoDialog = VaultUIUtils.simpleConfirm(getString(R.string.contact_support), R.string.continue_button, Constants.DIALOG_GENERAL_INFO);
                infoDialog.show(getFragmentManager(), "infoDialog");
            }
        } else if (v == btnNeedToReEnroll) {
            // The indicator is shown first and handed to the host; this fragment never dismisses
            // it itself.
            showParentActivityBusyIndicator(-1);
            vaultStore.updateProfile();
        } else if (v == btnSendActivationCode) {
            showActivationCode(settings.getString("user.code"));
        } else if (v == btnTutorial) {

        	if (getActivity() != null) {
        		// The flag is written before the host shows the overlay.
        		settings.setBoolean("tutorial.overlay.showing", true);
        		((MainFileNavActivity) getActivity()).showTutorialOverlay();
        	}

        }
    }


    public void showActivationCode(String activationCode) {
        // When a mail client is present, the host handles sending; otherwise the code is shown in
        // a dialog whose tag lets onAttach reconnect it after recreation.
        if (Helper.isMailClientPresent(getActivity())) {
            ((MainFileNavActivity) getActivity()).launchMailClient(activationCode);
        } else {
            dialogFragment = XDialogFragment.newInstance(R.string.unable_to_send_activation_code, R.layout.dialog_fragment,
                    R.id.btnCancel, -1, getString(R.string.unable_to_send_activation_code_info, activationCode), getString(R.string.close_button), null, this);
            dialogFragment.show(getFragmentManager(), "unableSendActivationCode");
        }
    }

    public void showParentActivityBusyIndicator(int message) {

        // -1 shows the indicator without a message
        if (message == -1) {
            // Any other value is passed to setBusy as its message argument.
            busyIndicator = new BusyIndicator().setBusy(true);
        } else {
            busyIndicator = new BusyIndicator().setBusy(true, message);
        }

        busyIndicator.show(getFragmentManager(), "loadingDialog");
        ((MainFileNavActivity) getActivity()).setBusyIndicator(busyIndicator);
    }

    @Override
    public void actionListener(View view) {
        // Only the Cancel button is handled, since the dialog is built with btnCancel as its
        // button id.
        if (view.getId() == R.id.btnCancel) {
            dialogFragment.dismiss();
        }
    }

    public static class AboutUpdateRunnable implements Runnable {
        /**
         * Held weakly so that a queued runnable does not keep a finished activity alive.
         */
        private final WeakReference<MainFileNavActivity> parentReference;
        private final VaultAccount vaultAccount;

        public AboutUpdateRunnable(MainFileNavActivity _parent, VaultAccount _vaultAccount) {
            parentReference = new WeakReference<MainFileNavActivity>(_parent);
            vaultAccount = _vaultAccount;
        }

        @Override
        public void run() {
            // If the activity has already been collected, the update is silently skipped.
            if (parentReference != null) {
                MainFileNavActivity parent = parentReference.get();
                if (parent != null) {
                    runWithParent(parent, vaultAccount);
                }
            }
        }

        /**
         * The default does nothing; update overrides it with the work to run once the activity is
         * confirmed alive.
         */
        public void runWithParent(MainFileNavActivity parent, VaultAccount vaultAccount) {
            // override and implement your operation here
        }
    }

    private static class AboutFragmentHandler extends Handler {
        private final WeakReference<MainFileNavActivity> mActivity;

        public AboutFragmentHandler(MainFileNavActivity activity) {
            mActivity = new WeakReference<MainFileNavActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            MainFileNavActivity activity = mActivity.get();
        }
    }

	/**
	 * Authentication results need no action on this screen.
	 */
	@Override
	public void onAuthenticationComplete(boolean verified, boolean sessionAuthentication, boolean reInitializeIXService) {
	}
 
}
