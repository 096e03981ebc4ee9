/*
 * Shows the vault's delegate user and lets the main user add one, remove it, or send its
 * activation code, listing the delegate's audit summaries when one is registered. Button clicks
 * start vault store or service calls and show a busy indicator. The public result methods post
 * runnables onto a handler, and those runnables hold the activity only weakly. Delegate state
 * lives in Settings: "tmp.delegate.user.*" keys hold a pending delegate until addDelegateComplete
 * copies them to the permanent keys. onActivityCreated must run before any click or result method,
 * because it creates the handler and the vault store that those methods use.
 */
package com.qualevik.vaultx.ui.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.qualevik.Settings;
import com.qualevik.api.Helper;
import com.qualevik.api.ui.robosherlock.fragment.RoboSherlockFragment;
import com.qualevik.identityx.SessionState;
import com.qualevik.identityx.api.IXError;
import com.qualevik.identityx.api.IXServiceListener;
import com.qualevik.identityx.api.IXTransaction;
import com.qualevik.identityx.model.VaultStoreFactory;
import com.qualevik.vaultx.api.VaultStore;
import com.qualevik.vaultx.api.businessobjects.VaultAuditSummary;
import com.qualevik.vaultx.api.businessobjects.VaultUserAuditSummaries;
import com.qualevik.vaultx.ui.DateTime;
import com.qualevik.vaultx.ui.MainFileNavActivity;
import com.qualevik.vaultx.ui.OnUpdateFragmentListener;
import com.qualevik.vaultx.ui.dialog.BusyIndicator;
import com.qualevik.vaultx.ui.dialog.XDialogFragment;
import com.zenrivio.personallocker.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.Vector;

import roboguice.inject.InjectView;

/**
 * This fragment is the click listener for its three buttons and the listener for its own dialogs.
 * It is also passed as the listener to service initialize, so initialization results arrive back
 * here.
 */
public class DelegateFragment extends RoboSherlockFragment implements OnUpdateFragmentListener, View.OnClickListener, IXServiceListener, XDialogFragment.ActionDialogListener{
  Settings settings;
  /**
   * Read once from the shared singleton at construction. Because the instance is retained, the
   * same reference survives activity recreation.
   */
  SessionState sessionState = SessionState.getInstance();
  /**
   * Static so that the static nested ListAdapter can reach it. It is set in onActivityCreated,
   * cleared in onDestroyView and recreated lazily in getView.
   */
  private static LayoutInflater mInflater = null;
  private ShowAuditSummaryRunnable showAuditSummaryRunnable;
  private DelegateRemoved delegateRemoved;
  private AddDelegateComplete addDelegateComplete;
  private DelegateFragmentHandler delegateFragmentHandler;
  private XDialogFragment dialogFragment;
  VaultStore vaultStore;
  private BusyIndicator busyIndicator;
  private ListAdapter listAdapter;
  /**
   * The same list object is handed to ListAdapter, so it is cleared and refilled rather than
   * reassigned.
   */
  private List<VaultAuditSummary> vaultAuditSummaryList = new ArrayList<VaultAuditSummary>();
  /**
   * Kept so that when a retained instance gets a new view, onActivityCreated can redraw the last
   * summaries without a new request.
   */
  private VaultUserAuditSummaries mVaultUserAuditSummaries = null;

  @InjectView(R.id.llAddDelegateLayout)
  LinearLayout llAddDelegateLayout;

  @InjectView(R.id.llDelegateSummary)
  LinearLayout llDelegateSummary;

  @InjectView(R.id.rlDelegateDetails)
  RelativeLayout rlDelegateDetails;

  @InjectView(R.id.btnRemoveDelegate)
  Button btnRemoveDelegate;

  @InjectView(R.id.btnAddDelegate)
  Button btnAddDelegate;

  @InjectView(R.id.btnSendActivationCode)
  Button btnSendActivationCode;

  @InjectView(R.id.tvDelegateUser)
  TextView tvDelegateUser;

  @InjectView(R.id.tvDelegateUserAdded)
  TextView tvDelegateUserAdded;

  @InjectView(R.id.delegateAuditList)
  LinearLayout delegateAuditList;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Retaining keeps fields such as the summaries across configuration changes. The view and the
    // injected widgets are still rebuilt each time.
    setRetainInstance(true);
  }

  public static DelegateFragment newInstance(String title) {

    DelegateFragment delegateFragment = new DelegateFragment();

    Bundle bundle = new Bundle();
    bundle.putString("title", title);
    delegateFragment.setArguments(bundle);

    return delegateFragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    // A dialog shown under the tag "dialogFragment" outlives the old activity, so its
    // listener is pointed back at this instance.
    if (getActivity().getSupportFragmentManager() != null) {
      dialogFragment = (XDialogFragment) getActivity().getSupportFragmentManager().findFragmentByTag("dialogFragment");
      if (dialogFragment != null) {
        dialogFragment.setListener(this);
      }
    }

    // Rebuilt on each attach because onDestroyView sets it to null.
    settings = new Settings(activity);

  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    
    // Every result method posts through this handler, so it must exist first. It is created on the
    // main thread with no looper argument, so posted runnables run on that thread.
    delegateFragmentHandler = new DelegateFragmentHandler((MainFileNavActivity)getActivity());

    mInflater = LayoutInflater.from(getActivity());
    vaultStore = VaultStoreFactory.getVaultStore(getActivity());

    //assign button click listeners
    btnRemoveDelegate.setOnClickListener(this);
    btnAddDelegate.setOnClickListener(this);
    btnSendActivationCode.setOnClickListener(this);

    // An empty stored delegate id selects the add-delegate panel; any other value selects the
    // summary panel.
    if (settings.getString("delegate.user.id").equals("")) {
      //no delegate user is registered
      delegateAdded(false);
    }
    else {
      delegateAdded(true);
      //if summary exists show summary
      if (mVaultUserAuditSummaries != null) {
        showAuditSummary(mVaultUserAuditSummaries);
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    return inflater.inflate(R.layout.delegate_list, container, false);
  }

  @Override
  public void onClick(View v) {

    // Compared by identity, since these exact injected button objects carry the listener.
    if (v == btnRemoveDelegate) {

      // Shown under the tag "dialogFragment", which onAttach looks up to rewire the listener. Its
      // Continue button leads to actionListener, which starts the removal.
      dialogFragment = XDialogFragment.newInstance(
          R.string.delete_delegate_user_title, R.layout.dialog_fragment, R.id.btnCancel,
          R.id.btnContinue,
          getString(R.string.delete_delegate_user_info),
          getString(R.string.cancel_button),
          getString(R.string.remove_btn), this);

      dialogFragment.show(getFragmentManager(), "dialogFragment");
    }
    else if (v == btnAddDelegate) {
      //launch the add Delegate Flow

      // show loading
      busyIndicator = new BusyIndicator().setBusy(true);
      busyIndicator.show(getFragmentManager(), "loadingDialog");
      //add the cancel option to the busy indicator
      ((MainFileNavActivity) getActivity()).setBusyIndicator(busyIndicator);

      //add delegate
      vaultStore.addDelegate(getActivity().getString(R.string.default_delegate_alias));
    }
    else if (v == btnSendActivationCode) {
      // The code sent is the main user's stored "user.code".
      showActivationCode(settings.getString("user.code"));
    }
  }

  public void showActivationCode(String activationCode) {
    // With a mail client present, the activity composes the message. Otherwise the code is shown
    // in a dialog with -1 and null where the remove dialog passes its Continue button.
    if (Helper.isMailClientPresent(getActivity())) {
      ((MainFileNavActivity) getActivity()).launchMailClient(activationCode);
    }
    else {
      dialogFragment = XDialogFragment.newInstance(
          R.string.unable_to_send_activation_code, R.layout.dialog_fragment, R.id.btnCancel,
          -1,
          getString(R.string.unable_to_send_activation_code_info, activationCode),
          getString(R.string.close_button),
          null,
          this);

      dialogFragment.show(getFragmentManager(), "unableSendActivationCode");
    }
  }

  /**
   * Adding the delegate succeeded, so initialize the service as a new delegate user.
   */
  public void addDelegateSuccess() {
    // The indicator from the add request is dismissed before a new one is shown, because
    // busyIndicator tracks only one.
    clearDialogs();

    // show loading
    busyIndicator = new BusyIndicator().setBusy(true);
    busyIndicator.show(getFragmentManager(), "loadingDialog");

    // Pending delegate values are cleared and the service is switched to delegate mode before
    // initializing. initialize gets a fresh random UUID as the user id and this fragment as
    // listener. In initializeComplete, an id that differs from "user.id" is then stored as the
    // pending delegate id.
    settings.clearTmpDelegateSettings();
    settings.setBoolean("is.delegate.user", true);
    sessionState.getService().setAsDelegateUser(true);

    sessionState.getService().initialize(UUID.randomUUID().toString(),
        settings.getString("server.auth"),
        settings.getString("server"), this, true);
  }

  public void showAuditSummary(VaultUserAuditSummaries vaultUserAuditSummaries) {
    // Stored so the summaries can be redrawn after the view is recreated.
    mVaultUserAuditSummaries = vaultUserAuditSummaries;

    if (vaultAuditSummaryList != null) {
      vaultAuditSummaryList.clear();
    }

    // Rows are copied into the same list object the adapter was built with. The adapter
    // therefore picks up new data without being rebuilt, so this list must be cleared and
    // refilled, never replaced.
    for (VaultAuditSummary cur : vaultUserAuditSummaries.getVaultAuditSummary()) {
      vaultAuditSummaryList.add(cur);
    }

    // The UI update runs later through the handler, and only while the activity is still
    // reachable. The adapter is built on the first run; later runs reuse it with the refilled
    // list.
    showAuditSummaryRunnable = new ShowAuditSummaryRunnable(
        (MainFileNavActivity) getActivity(), vaultUserAuditSummaries) {
      @Override
      public void runWithParent(MainFileNavActivity parent,
          VaultUserAuditSummaries vaultUserAuditSummaries) {
        tvDelegateUser.setText(vaultUserAuditSummaries.getAlias());
        tvDelegateUserAdded.setText(getString(R.string.delegate_user_added,
            DateTime.getFormattedDate(vaultUserAuditSummaries.getCreatedDateTime())));

        // onDestroyView sets the adapter to null, so a recreated view gets a new adapter.
        if (listAdapter == null) {
          listAdapter = new ListAdapter((MainFileNavActivity) getActivity(),
              vaultAuditSummaryList);
        }

        showDelegateItem();
      }
    };

    delegateFragmentHandler.post(showAuditSummaryRunnable);
  }

  private void showDelegateItem() {

    // Rows are rebuilt from scratch in a LinearLayout by calling getView with no recycled view.
    // For example, three summaries give three children, and a later call with two summaries leaves
    // exactly two.
    delegateAuditList.removeAllViews();
    if (null != listAdapter) {
      int adapterCount = listAdapter.getCount();
      for (int i = 0; i < adapterCount; i++) {
        View item = listAdapter.getView(i, null, null);
        delegateAuditList.addView(item);
      }
    }
  }

  private void getUserAuditSummary() {

    // show loading
    busyIndicator = new BusyIndicator().setBusy(true);
    busyIndicator.show(getFragmentManager(), "loadingDialog");
    //add the cancel option to the busy indicator
    ((MainFileNavActivity) getActivity()).setBusyIndicator(busyIndicator);

    //get user audit summary
    vaultStore.vaultAuditSummaries(vaultStore.getAccount(), settings.getString("delegate.user.id"));
  }

  /**
   * Runnable that holds the activity weakly. run calls runWithParent only while the activity has
   * not been collected, so a post that arrives after the activity is gone does nothing.
   */
  public static class AddDelegateComplete implements Runnable {
    private final WeakReference<MainFileNavActivity> parentReference;

    public AddDelegateComplete(MainFileNavActivity _parent) {
      parentReference = new WeakReference<MainFileNavActivity>(_parent);
    }

    @Override
    public void run() {
      if (parentReference != null) {
        //retrieve a strong reference to work with
        MainFileNavActivity parent = parentReference.get();
        if (parent != null) {
          runWithParent(parent);
        }
      }
    }

    public void runWithParent(MainFileNavActivity parent) {
    }
  }

  /**
   * Copies the pending alias and id to the permanent keys before the tmp keys are cleared;
   * clearing first would copy the cleared values. It then marks the delegate enrolled, switches
   * the service back to main-user mode and shows the summary panel.
   */
  public void addDelegateComplete() {
    addDelegateComplete = new AddDelegateComplete((MainFileNavActivity) getActivity()) {
      @Override
      public void runWithParent(MainFileNavActivity parent) {

        settings.setString("delegate.user.alias",
            settings.getString("tmp.delegate.user.alias"));
        settings.setString("delegate.user.id",
            settings.getString("tmp.delegate.user.id"));

        settings.clearTmpDelegateSettings();

        clearDialogs();

        settings.setBoolean("delegate.user.enrolled", true);
        settings.setBoolean("is.delegate.user", false);
        sessionState.getService().setAsDelegateUser(false);

        delegateAdded(true);

        getActivity().supportInvalidateOptionsMenu(); // Need to manually force update.

        // setAsDelegateUser(false) ran above, so reInitializeIXService picks "user.id" and passes
        // true only when "user.enrolled" is false.
        reInitializeIXService();
      }
    };

    delegateFragmentHandler.post(addDelegateComplete);
  }

  /**
   * Same weak-reference pattern as AddDelegateComplete, used for the removal result.
   */
  public static class DelegateRemoved implements Runnable {
    private final WeakReference<MainFileNavActivity> parentReference;

    public DelegateRemoved(MainFileNavActivity _parent) {
      parentReference = new WeakReference<MainFileNavActivity>(_parent);
    }

    @Override
    public void run() {
      if (parentReference != null) {
        //retrieve a strong reference to work with
        MainFileNavActivity parent = parentReference.get();
        if (parent != null) {
          runWithParent(parent);
        }
      }
    }

    public void runWithParent(MainFileNavActivity parent) {
    }
  }

  /**
   * The certificate is removed by delegate id before the settings are cleared, since clearing
   * first would lose that id.
   */
  public void delegateRemoved() {
    delegateRemoved = new DelegateRemoved((MainFileNavActivity) getActivity()) {
      @Override
      public void runWithParent(MainFileNavActivity parent) {

        //clear the key
        sessionState.getService().removeCertificate(settings.getString("delegate.user.id"));

        //clear the settings
        settings.clearDelegateSettingsOnDelete();
        delegateAdded(false);

        getActivity().supportInvalidateOptionsMenu();       // Update menu

        // Show success
        dialogFragment = XDialogFragment.newInstance(
            R.string.delegate_remove_success_title, R.layout.dialog_fragment, R.id.btnCancel, -1,
            getString(R.string.delegate_remove_success_info),
            getString(R.string.ok_button), null,
            DelegateFragment.this);
        // This dialog's only button id is btnCancel, so actionListener just dismisses it.
        dialogFragment.show(getFragmentManager(), "dialogFragment");
      }
    };

    delegateFragmentHandler.post(delegateRemoved);
  }

  /**
   * Same weak-reference pattern, but it also carries the summaries through to runWithParent.
   */
  public static class ShowAuditSummaryRunnable implements Runnable {
    private final WeakReference<MainFileNavActivity> parentReference;
    private final VaultUserAuditSummaries vaultUserAuditSummaries;

    public ShowAuditSummaryRunnable(MainFileNavActivity _parent,
        VaultUserAuditSummaries _vaultUserAuditSummaries) {
      parentReference = new WeakReference<MainFileNavActivity>(_parent);
      vaultUserAuditSummaries = _vaultUserAuditSummaries;
    }

    @Override
    public void run() {
      if (parentReference != null) {
        //retrieve a strong reference to work with
        MainFileNavActivity parent = parentReference.get();
        if (parent != null) {
          runWithParent(parent, vaultUserAuditSummaries);
        }
      }
    }

    public void runWithParent(MainFileNavActivity parent,
        VaultUserAuditSummaries vaultUserAuditSummaries) {
    }
  }

  /**
   * @inheritDoc
   */
  @Override
  public void onUpdate() {
    // Fetches only when no rows are loaded and a delegate id is stored. For example, zero rows and
    // a stored id trigger a request, while five rows do nothing. onRefresh fetches
    // unconditionally.
    if (vaultAuditSummaryList.size() == 0 && (!settings.getString("delegate.user.id").equals(""))) {
      getUserAuditSummary();
    }
  }

  @Override
  public void onRefresh() {
    getUserAuditSummary();
  }


  @Override
  public void vaultUIUtilPositiveClick(int actionId) {

  }

  @Override
  public void vaultUIUtilNegativeClick(int actionId) {

  }

  /**
   * true shows the summary panel and hides the add panel; false does the reverse, so exactly one
   * of the two is visible.
   */
  private void delegateAdded(boolean status) {

    //update layout
    if (status) {
      llDelegateSummary.setVisibility(View.VISIBLE);
      llAddDelegateLayout.setVisibility(View.GONE);
    }
    else {
      llDelegateSummary.setVisibility(View.GONE);
      llAddDelegateLayout.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void cancel() {

  }

  @Override
  public void initializeComplete(String user, boolean enrolled) {
    clearDialogs();

    // Initialized as a user other than the main user
    if (!user.equalsIgnoreCase(settings.getString("user.id"))) {

      settings.setString("tmp.delegate.user.id", user);

      sessionState.getService().refreshTransactions();
    }
    else {

      if (settings.getBoolean("delegate.user.enrolled")) {
        getUserAuditSummary();
      }
    }
  }

  /**
   * Rolls back a failed delegate init by clearing the enrolled and pending settings and returning
   * the service to main-user mode.
   */
  @Override
  public void initializeFailed(IXError ixError) {

    clearDialogs();

    settings.clearDelegateUserEnrolledSettings();
    settings.clearTmpDelegateSettings();
    sessionState.getService().setAsDelegateUser(false);
  }

  @Override
  public void transactionListReceived(Vector txs) {

    clearDialogs();
    // Process the first tx found
    ((MainFileNavActivity) getActivity()).startCaptureActivity((IXTransaction) txs.firstElement());
  }

  @Override
  public void transactionReceived(IXTransaction ixTransaction) {

  }

  //Not required here
  @Override
  public void keyRefreshComplete() {
  }

  //Not required here
  @Override
  public void keyRefreshFailed(IXError ixError) {
  }

  @Override
  public void progress(String info) {

  }

  /**
   * Holds the activity weakly. Runnables are posted to it and removed again in onDestroyView.
   */
  private static class DelegateFragmentHandler extends Handler {
    private final WeakReference<MainFileNavActivity> mActivity;

    public DelegateFragmentHandler(MainFileNavActivity activity) {
      mActivity = new WeakReference<MainFileNavActivity>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      MainFileNavActivity activity = mActivity.get();
    }
  }

  /**
   * Pending runnables are removed before their fields are set to null, because removeCallbacks
   * needs the same objects; nulling first would leave them queued. onActivityCreated recreates the
   * handler and the inflater.
   */
  @Override
  public void onDestroyView() {
    settings = null;
    dialogFragment = null;
    mInflater = null;

    vaultStore = null;

    btnRemoveDelegate.setOnClickListener(null);
    btnAddDelegate.setOnClickListener(null);
    btnSendActivationCode.setOnClickListener(null);

    btnRemoveDelegate = null;
    btnAddDelegate = null;
    busyIndicator = null;

    // Clear handlers
    delegateFragmentHandler.removeCallbacks(showAuditSummaryRunnable);
    delegateFragmentHandler.removeCallbacks(delegateRemoved);
    delegateFragmentHandler.removeCallbacks(addDelegateComplete);

    showAuditSummaryRunnable = null;
    delegateRemoved = null;
    addDelegateComplete = null;
    delegateFragmentHandler = null;

    delegateAuditList.removeAllViews();
    listAdapter = null;

    super.onDestroyView();
  }

  /**
   * Dismisses only when the indicator is actually added and an activity exists. Otherwise the
   * reference is kept, so a later call can still dismiss it.
   */
  private void clearDialogs() {

    if (busyIndicator != null && busyIndicator.isAdded() && getActivity() != null) {
      busyIndicator.dismiss();
      busyIndicator = null;
    }
  }

  /**
   * btnCancel dismisses whichever dialog is held. btnContinue comes only from the
   * remove-confirmation dialog and starts removal of the stored alias.
   */
  @Override
  public void actionListener(View v) {

    if (v.getId() == R.id.btnCancel) {

      dialogFragment.dismiss();
    }

    if (v.getId() == R.id.btnContinue) {
      dialogFragment.dismiss();

      // show loading
      busyIndicator = new BusyIndicator().setBusy(true);
      busyIndicator.show(getFragmentManager(), "loadingDialog");
      //add the cancel option to the busy indicator
      ((MainFileNavActivity) getActivity()).setBusyIndicator(busyIndicator);

      // Removal is requested by alias; delegateRemoved later clears the certificate by id.
      vaultStore.removeDelegate(settings.getString("delegate.user.alias"));
    }
  }

  @Override
  public void onAuthenticationComplete(boolean isSuccess, boolean isSessionAuthentication, boolean reInitializeIXService) {
    reInitializeIXService();
  }

  /**
   * The user id is chosen by the service's current mode. The last argument is true only when that
   * user is not enrolled. For example, delegate mode with "delegate.user.enrolled" true passes the
   * delegate id and false; main mode with "user.enrolled" false passes "user.id" and true.
   */
  public void reInitializeIXService() {
    if (sessionState != null && sessionState.getService() != null) {

      // show loading
      busyIndicator = new BusyIndicator().setBusy(true);
      busyIndicator.show(getFragmentManager(), "loadingDialog");

      sessionState.getService().initialize(
          settings.getString(sessionState.getService().isDelegateUser() ? "delegate.user.id" :
              "user.id"),
          settings.getString("server.auth"),
          settings.getString("server"), this, (sessionState.getService().isDelegateUser()
              ? settings.getBoolean("delegate.user.enrolled") :
              settings.getBoolean("user.enrolled")) ? false : true);
    }
  }

  /**
   * Reads the same list object as vaultAuditSummaryList and holds the activity weakly.
   */
  private static class ListAdapter extends BaseAdapter {
    private List<VaultAuditSummary> items = null;

    public ListAdapter(MainFileNavActivity activity, List<VaultAuditSummary> items) {
      mActivity = new WeakReference<MainFileNavActivity>(activity);
      this.items = items;
    }

    private final WeakReference<MainFileNavActivity> mActivity;

    private MainFileNavActivity getParentActivity() {
      return (mActivity != null) ? mActivity.get()
          : null;
    }

    @Override
    public int getCount() {
      return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
      return (items != null) ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
      return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

      // The static inflater can have been set to null by onDestroyView, so it is rebuilt from the
      // weakly held activity.
      if (mInflater == null) {
        mInflater = LayoutInflater.from(getParentActivity());
      }
      DelegateViewHolder holder;
      if (convertView == null) {

        // showDelegateItem passes null for both convertView and parent, so every row is newly
        // inflated without being attached to a parent.
        convertView = mInflater.inflate(R.layout.delegate_item, parent, false);
        holder = new DelegateViewHolder();

        holder.actionInfo = (TextView) convertView.findViewById(R.id.tvActionInfo);
        holder.actionTimeStamp = (TextView) convertView.findViewById(R.id.tvActionTimeStamp);

        convertView.setTag(holder);
      }
      else {
        holder = (DelegateViewHolder) convertView.getTag();
      }

      VaultAuditSummary thisAuditSummary = (VaultAuditSummary) getItem(position);

      if (thisAuditSummary != null) {
        // Text is set only while the activity is reachable, since these string lookups need it as
        // context. If the activity has been collected, the row stays blank.
        if (getParentActivity() != null) {
          holder.actionInfo.setText(Helper.getAuditSummaryItem(getParentActivity(), thisAuditSummary));
        }
        if (getParentActivity() != null) {
          // Fills the date_at_time string with the date and the time of the same created
          // timestamp.
          holder.actionTimeStamp.setText(getParentActivity().getString(R.string.date_at_time,
              DateTime.getFormattedDate(thisAuditSummary.getCreatedDTM()), DateTime.getFormattedTime(thisAuditSummary.getCreatedDTM())));
        }
      }

      return convertView;
    }

    private static class DelegateViewHolder {
      TextView actionInfo;
      TextView actionTimeStamp;
    }
  }
}
