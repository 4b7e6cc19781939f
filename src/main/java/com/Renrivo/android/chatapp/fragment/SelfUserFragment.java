/*
 * Shows the signed-in user's name, avatar, chat status and location. The user changes the status
 * with three check boxes, and the location with three preset boxes or a free-text field. Each
 * change is applied to m_user at once, and the previous value is kept for rollback. A wait dialog
 * then appears and the new state and location go to the users manager. The manager answers through
 * onUserChanged: a non-null user confirms the change and becomes the shown user, while null
 * restores the kept values, rebuilds the boxes and shows an error dialog.
 */
package com.renrivo.android.chatapp.fragment;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.renrivo.android.chat.db.model.User;
import com.renrivo.android.chatapp.R;
import com.renrivo.android.chatapp.data.ImageLoader;
import com.renrivo.android.chatapp.interfaces.IUserCallback;
import com.renrivo.android.chatapp.manager.ChatManager;
import com.renrivo.android.chatapp.manager.DialogManager;
import com.renrivo.android.chatapp.manager.UserColorManager;
import com.renrivo.android.chatapp.manager.UsersManager;
import com.renrivo.android.chatapp.ui.OperationDialog;
import com.renrivo.utilities.logger.Log;

public class SelfUserFragment extends Fragment implements IUserCallback {

    private final String TAG = SelfUserFragment.class.getName();

    /**
     * Milliseconds. It sets how long the controls stay disabled after a change, and it is also
     * passed to the wait dialog when that is created.
     */
    private final int SavingDialogDisplayMinDuration = 1500;

    private TextView m_tvUserName;
    private TextView m_tvStatus;
    private TextView m_tvLocation;
    private ImageView m_ivProfilePicture;
    private TextView m_tvProfilePlaceHolderText;

    /**
     * Holds the initials placeholder; it is shown only when there is no uploaded image, no contact
     * image and a non-empty name.
     */
    private View m_rlConversationProfilePicturePlaceholderContainer;
    private View m_vProfilePlaceholder;

    private UsersManager m_manager;
    private User m_user;

    /**
     * Created by the first setUpdateState and never set back to null, so once any change was sent,
     * every later onUserChanged also takes the save-result path.
     */
    private OperationDialog m_progressDialog;

    /**
     * Status and location from before the latest change. onUserChanged writes them back into
     * m_user when a save fails, and refreshes them from m_user when it succeeds.
     */
    private String m_lastLocation;
    private int m_lastStatus;

    /**
     * Labels indexed by chat state; boxes are built for entries 0 to 2, so the array needs at
     * least three entries.
     */
    private String[] m_userStatusStrings;
    /**
     * Raw location values, index-aligned with m_userLocationLocalized: the raw value is stored,
     * sent and used as a box tag, while the localized one is the box label.
     */
    private String[] m_userLocation;
    private String[] m_userLocationLocalized;

    private CheckBox m_cbStatusAvailable;
    private CheckBox m_cbStatusNotAvailable;
    private CheckBox m_cbStatusDND;

    private CheckBox m_cbLocationOffice;
    private CheckBox m_cbLocationOutOfOffice;
    private CheckBox m_cbLocationHome;
    private EditText m_etLocationCustom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_manager = UsersManager.getINSTANCE();
        // Registers this fragment as the manager's callback, so the results of updateUserState
        // arrive in onUserChanged.
        m_manager.init(this);

        m_user = ChatManager.getINSTANCE().getOWNUser();
        // The rollback values start out as the own user's current state and location.
        m_lastStatus = m_user.getChatState();
        m_lastLocation = m_user.getChatLocation();
        m_userStatusStrings = getResources().getStringArray(R.array.user_status);
        m_userLocation = getResources().getStringArray(R.array.user_location);
        m_userLocationLocalized = getResources().getStringArray(R.array.user_location_localized);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Taken back from the activity, which registers itself in its own onResume.
        m_manager.init(this);
        onUserChanged(ChatManager.getINSTANCE().getOWNUser());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_selfuser, container, false);

        m_cbStatusAvailable = v.findViewById(R.id.cbStatusAvailable);
        setStatusOnClickListener(m_cbStatusAvailable);

        m_cbStatusNotAvailable = v.findViewById(R.id.cbStatusNotAvailable);
        setStatusOnClickListener(m_cbStatusNotAvailable);

        m_cbStatusDND = v.findViewById(R.id.cbStatusDND);
        setStatusOnClickListener(m_cbStatusDND);
        // Gives the status boxes their Integer tags and check state before any click can read
        // them.
        initStatusViews();

        m_cbLocationOffice = v.findViewById(R.id.cbLocationOffice);
        setLocationOnClickListener(m_cbLocationOffice);

        m_cbLocationOutOfOffice = v.findViewById(R.id.cbLocationOutOfOffice);
        setLocationOnClickListener(m_cbLocationOutOfOffice);

        m_cbLocationHome = v.findViewById(R.id.cbLocationHome);
        setLocationOnClickListener(m_cbLocationHome);

        m_etLocationCustom = v.findViewById(R.id.etLocationCustom);
        m_etLocationCustom.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Runs when the field loses focus: the trimmed text is sent as the location. An
                // empty field leaves a checked preset as it is.
                String location = m_etLocationCustom.getText().toString().trim();
                // Example: an empty field with Home checked returns here. An empty field with no
                // preset checked sends an empty location. Any non-empty text is sent, even if it
                // equals the current location.
                if (hasFocus || (location.isEmpty() && (m_cbLocationOffice.isChecked()
                        || m_cbLocationOutOfOffice.isChecked() || m_cbLocationHome.isChecked())))
                    return;
                // Locks the controls, keeps the old location for rollback, applies and sends the
                // new one. If the text matches a preset ignoring case, initLocationViews then
                // checks that box.
                setSettingsDisabledTimeout(SavingDialogDisplayMinDuration);
                m_lastLocation = m_user.getChatLocation();
                m_user.setChatLocation(location);
                setUpdateState();
                initLocationViews();
            }
        });
        m_etLocationCustom.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE){
                    // Clearing focus first fires the focus listener above, which sends the typed
                    // location; only then is the soft keyboard hidden. Any other editor action
                    // returns false and is left to default handling.
                    m_etLocationCustom.clearFocus();
                    InputMethodManager in = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    in.hideSoftInputFromWindow(m_etLocationCustom.getWindowToken(), 0);
                    return true;
                }
                return false;
            }
        });
        // Must come after the three location boxes and the custom field are found, because it
        // writes to all four.
        initLocationViews();

        m_tvUserName = v.findViewById(R.id.tvUserName);
        m_tvStatus = v.findViewById(R.id.tvStatus);
        m_tvLocation = v.findViewById(R.id.tvLocation);

        m_tvProfilePlaceHolderText = v.findViewById(R.id.tvProfilePlaceHolderText);
        // The dimension resource is read in pixels and applied with COMPLEX_UNIT_PX, so no second
        // scaling happens.
        m_tvProfilePlaceHolderText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.activity_overview_user_image_placholder_textsize));

        m_ivProfilePicture = v.findViewById(R.id.ivProfilePicture);

        m_rlConversationProfilePicturePlaceholderContainer = v.findViewById(R.id.rlConversationProfilePicturePlaceholderContainer);
        m_vProfilePlaceholder = v.findViewById(R.id.vProfilePlaceholder);

        return v;
    }

    @Override
    public void onUserChanged(final User _user) {
        Log.d("UpdateStateCall", "Result: " + (m_progressDialog != null));
        // Nothing happens while the fragment is detached and getActivity is null. Otherwise
        // runOnUiThread posts the work to the UI thread, or runs it at once when already there.
        if (getActivity() != null) {
            getActivity().runOnUiThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            boolean saveFailed = false;
                            if (m_progressDialog != null) {
                                // The dialog is cancelled here only if it is showing and
                                // isTimeoutPending reports false.
                                if (m_progressDialog.isShowing() && !m_progressDialog.isTimeoutPending())
                                    m_progressDialog.cancel();
                                // Success: m_user's current values, including the change just
                                // applied, become the new rollback point.
                                if (_user != null) {
                                    m_lastStatus = m_user.getChatState();
                                    m_lastLocation = m_user.getChatLocation();
                                } else {
                                    // Failure: the change is undone in m_user, and both box groups
                                    // are rebuilt from the restored values.
                                    DialogManager.showOKDialog(getActivity(), getString(R.string.SETTINGS_DIALOG_CANT_SAVED));
                                    m_user.setChatState(m_lastStatus);
                                    m_user.setChatLocation(m_lastLocation);
                                    saveFailed = true;
                                }
                                if (saveFailed) {
                                    initStatusViews();
                                    initLocationViews();
                                }
                            }
                            if (_user != null) {
                                m_user = _user;
                                m_tvUserName.setText(m_user.getName());

                                // Avatar order: an uploaded image key wins; without one, a contact
                                // image for the user id; without that, an initials placeholder;
                                // with no name, neither picture nor placeholder.
                                String currentUserImageKey = null;
                                if (m_user.getImage() != null)
                                    currentUserImageKey = m_user.getImage().getKey();

                                final String userId = m_user.getId();
                                if (TextUtils.isEmpty(currentUserImageKey)) {
                                    if (ImageLoader.getInstance().hasContactImage(userId)) {
                                        m_vProfilePlaceholder.setVisibility(View.GONE);
                                        m_ivProfilePicture.setVisibility(View.VISIBLE);
                                        // Tag form userId_contact, parallel to the userId_key form
                                        // used for uploaded images below.
                                        m_ivProfilePicture.setTag(userId + "_contact");
                                        ImageLoader.getInstance().loadUserImage(userId, "contact", m_ivProfilePicture);
                                    } else {
                                        m_ivProfilePicture.setVisibility(View.GONE);
                                        if (!TextUtils.isEmpty(m_user.getName())) {
                                            m_rlConversationProfilePicturePlaceholderContainer.setVisibility(View.VISIBLE);
                                            // Example: the name "anna" gives 'A', which both picks
                                            // the placeholder color and becomes the shown letter.
                                            char nameStart = m_user.getName().toUpperCase().charAt(0);

                                            final Drawable background = m_vProfilePlaceholder.getBackground();
                                            final int colorFor = UserColorManager.getUserColor(getActivity(), nameStart);
                                            // SRC_ATOP paints the color over the background's own
                                            // pixels, so the drawable keeps its shape but takes
                                            // the user color.
                                            background.setColorFilter(colorFor, PorterDuff.Mode.SRC_ATOP);
                                            m_vProfilePlaceholder.setBackground(background);

                                            m_tvProfilePlaceHolderText.setText(nameStart + "");
                                        } else {
                                            m_rlConversationProfilePicturePlaceholderContainer.setVisibility(View.GONE);
                                        }
                                    }
                                } else {
                                    m_rlConversationProfilePicturePlaceholderContainer.setVisibility(View.GONE);
                                    m_ivProfilePicture.setVisibility(View.VISIBLE);
                                    m_ivProfilePicture.setTag(userId + "_" + currentUserImageKey);
                                    ImageLoader.getInstance().loadUserImage(userId, currentUserImageKey, m_ivProfilePicture);
                                }

                                // Label and text color come from the model helpers for the state
                                // number; the location line is built the same way from the raw
                                // location.
                                m_tvStatus.setText(com.renrivo.android.chatapp.model.User.getStateString(getActivity(), m_user.getChatState()));
                                int colorForState = com.renrivo.android.chatapp.model.User.getStateColor(getActivity(), m_user.getChatState());
                                m_tvStatus.setTextColor(colorForState);
                                m_tvLocation.setText(com.renrivo.android.chatapp.model.User.getChatLocation(getActivity(), m_user.getChatLocation(), true));
                            }
                        }
                    }
            );
        }
    }

    /**
     * Disables every control now and posts a re-enable after millisecs on a Handler bound to the
     * calling thread's looper. A negative value is clamped to 0, which re-enables on the next loop
     * pass.
     */
    private void setSettingsDisabledTimeout(int millisecs){
        setSettingsEnabled(false);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setSettingsEnabled(true);
            }
        }, millisecs > 0 ? millisecs : 0);
    }

    private void setSettingsEnabled(boolean enabled){
        m_cbStatusAvailable.setEnabled(enabled);
        m_cbStatusNotAvailable.setEnabled(enabled);
        m_cbStatusDND.setEnabled(enabled);

        m_cbLocationOffice.setEnabled(enabled);
        m_cbLocationOutOfOffice.setEnabled(enabled);
        m_cbLocationHome.setEnabled(enabled);
        m_etLocationCustom.setEnabled(enabled);
    }

    /**
     * Rebuilds the status boxes from m_user: it sets their labels and Integer tags 0 to 2,
     * unchecks all three, then checks the one for the state. A state at or above the label count
     * falls back to 0. For example, state 5 with three labels checks Available.
     */
    private void initStatusViews() {
        int status = m_user.getChatState();
        if(status >= m_userStatusStrings.length){
            status = 0;
        }
        String statusString = m_userStatusStrings[status];
        m_cbStatusAvailable.setText(m_userStatusStrings[0]);
        m_cbStatusAvailable.setTag(0);
        m_cbStatusAvailable.setChecked(false);
        m_cbStatusNotAvailable.setText(m_userStatusStrings[1]);
        m_cbStatusNotAvailable.setTag(1);
        m_cbStatusNotAvailable.setChecked(false);
        m_cbStatusDND.setText(m_userStatusStrings[2]);
        m_cbStatusDND.setTag(2);
        m_cbStatusDND.setChecked(false);
        switch(status) {
            case 0:
                m_cbStatusAvailable.setChecked(true);
                break;
            case 1:
                m_cbStatusNotAvailable.setChecked(true);
                break;
            case 2:
                m_cbStatusDND.setChecked(true);
                break;
        }
    }

    /**
     * Click handler for a status box; it does nothing while the wait dialog shows. The CheckBox
     * has already toggled itself when this runs, but initStatusViews overwrites that. So clicking
     * the checked box keeps it checked and sends the same state again.
     */
    private void setStatusOnClickListener(View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (m_progressDialog == null || !m_progressDialog.isShowing()) {
                    setSettingsDisabledTimeout(SavingDialogDisplayMinDuration);
                    // The Integer tag was set by initStatusViews.
                    Integer tag = (Integer) v.getTag();
                    m_lastStatus = m_user.getChatState();
                    m_user.setChatState(tag);
                    setUpdateState();
                    initStatusViews();
                }
            }
        });
    }

    /**
     * Finds the index of m_user's location in m_userLocation, ignoring case. It then rebuilds the
     * preset boxes with localized label, raw-value tag and unchecked state, and checks the
     * matching box. With no match, or an empty or null location, the location goes into the custom
     * field instead, with null shown as empty. A match does not clear the custom field, and a
     * match at index 3 or above checks no box.
     */
    private void initLocationViews() {
        String location = m_user.getChatLocation();

        int matchingLocationKey = -1;
        if(!TextUtils.isEmpty(location)) {
            for (int i = 0; i < m_userLocation.length; i++) {
                if (location.equalsIgnoreCase(m_userLocation[i])) {
                    matchingLocationKey = i;
                    break;
                }
            }
        }

        m_cbLocationOffice.setText(m_userLocationLocalized[0]);
        m_cbLocationOffice.setTag(m_userLocation[0]);
        m_cbLocationOffice.setChecked(false);

        m_cbLocationOutOfOffice.setText(m_userLocationLocalized[1]);
        m_cbLocationOutOfOffice.setTag(m_userLocation[1]);
        m_cbLocationOutOfOffice.setChecked(false);

        m_cbLocationHome.setText(m_userLocationLocalized[2]);
        m_cbLocationHome.setTag(m_userLocation[2]);
        m_cbLocationHome.setChecked(false);

        if(matchingLocationKey != -1) {
            switch(matchingLocationKey){
                case 0:
                    m_cbLocationOffice.setChecked(true);
                    break;
                case 1:
                    m_cbLocationOutOfOffice.setChecked(true);
                    break;
                case 2:
                    m_cbLocationHome.setChecked(true);
                    break;
            }
        } else {
            m_etLocationCustom.setText(location == null ? "" : location);

        }
    }

    /**
     * Click handler for a preset location box. It applies the box's raw value as the location,
     * keeps the previous one for rollback, sends it and rebuilds the boxes.
     */
    private void setLocationOnClickListener(View v) {
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSettingsEnabled(false);
                if (m_progressDialog == null || !m_progressDialog.isShowing()) {
                    setSettingsDisabledTimeout(SavingDialogDisplayMinDuration);
                    // Emptied here because initLocationViews leaves the custom field alone when a
                    // preset matches.
                    m_etLocationCustom.setText("");
                    // The String tag holds the raw m_userLocation value set by initLocationViews.
                    String tag = (String) v.getTag();
                    m_lastLocation = m_user.getChatLocation();
                    m_user.setChatLocation(tag);
                    setUpdateState();
                    initLocationViews();
                }
            }
        });
    }

    /**
     * Shows the wait dialog, creating it on first use and passing it
     * SavingDialogDisplayMinDuration. Then sends m_user's current state and location; the answer
     * comes back through onUserChanged.
     */
    private void setUpdateState() {
        if (m_progressDialog == null)
            m_progressDialog = DialogManager.showWaitcursorDialog(getActivity(), getString(R.string.SETTINGS_DIALOG_WAITCURSOR_SUMMARY), SavingDialogDisplayMinDuration);
        if (!m_progressDialog.isShowing())
            m_progressDialog.show();

        m_manager.updateUserState(m_user.getChatState(), m_user.getChatLocation());
    }

    /**
     * Exposes the custom location field to code outside this fragment.
     */
    public EditText getEditText(){
        return m_etLocationCustom;
    }
}
