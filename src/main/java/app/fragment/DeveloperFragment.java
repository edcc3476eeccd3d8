/*
 * Developer settings screen that toggles extended logging, picks the backend URL from a fixed list
 * of environments or a typed custom address, and resets both to defaults. Every URL change sets
 * pendingUrl and then calls applyServerUrl, which may clear credentials, starts the login screen,
 * stores the URL, flags the API client for rebuild and closes the host activity. The chooser
 * dialog starts at selectedIndex, which updateServerLabel computes from the stored URL, and its
 * custom entry opens an InputDialogFragment whose text comes back through onSubmit and is
 * validated before use.
 */
package app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.obrazo.alarmnew.api.ObrazoApiClient;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.ui.activity.LoginActivity;

import app.config.ServerEnvironments;
import app.settings.PreferenceStore;
import app.dialog.InputDialogFragment;

import se.sensec.personlarm.R;

public class DeveloperFragment extends LoggingFragment implements InputDialogFragment.InputDialogListener {

    /**
     * Key of the boolean argument; when it is missing, onCreate defaults to true and logs out before
     * switching.
     */
    private static final String NEED_LOGOUT_AFTER_CHANGING_SERVER_URL = "NEED_LOGOUT_AFTER_CHANGING_SERVER_URL";

    private SwitchCompat extendedLogsSwitch;
    private Button serverUrlButton;
    private PreferenceStore preferences;
    /**
     * Index of the stored URL in ServerEnvironments.endpointUrls, or endpointUrls.length when it
     * matches none, which is the position of the custom entry in the chooser.
     */
    private int selectedIndex;

    /**
     * URL that applyServerUrl will store; each caller sets it right before calling applyServerUrl.
     */
    private String pendingUrl;
    private boolean needLogout;


    public static DeveloperFragment newInstance(boolean needLogoutAfterChangingServerUrl) {
        DeveloperFragment f = new DeveloperFragment();
        Bundle args = new Bundle();
        args.putBoolean(NEED_LOGOUT_AFTER_CHANGING_SERVER_URL, needLogoutAfterChangingServerUrl);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = AppComponents.getInstance().getSettings();
        needLogout = getArguments().getBoolean(NEED_LOGOUT_AFTER_CHANGING_SERVER_URL, true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_developer, container, false);

        serverUrlButton = rootView.findViewById(R.id.buttonSelectServerUrl);

        extendedLogsSwitch = rootView.findViewById(R.id.switchExtendedLogs);
        // The switch shows the stored flag, false when none is stored, and is set before its
        // listener is attached, so this initial setChecked does not write the preference back.
        extendedLogsSwitch.setChecked(preferences.getBoolean("key_extended_logs_enabled", false));
        extendedLogsSwitch.setOnCheckedChangeListener((btn, isChecked) -> onExtendedLogsToggled(btn, isChecked));

        Button buttonResetToDefaultSettings = rootView.findViewById(R.id.buttonResetSettings);
        buttonResetToDefaultSettings.setOnClickListener(v -> onResetClick(v));

        updateServerLabel();
        serverUrlButton.setOnClickListener(v -> showServerChooser(v));

        return rootView;
    }

    private void updateServerLabel() {
        StringBuilder builder = new StringBuilder(getString(R.string.select_server_url)).append('\n');
        String url = preferences.getStringOrDefault("key_server_url", getString(R.string.server_uri));
        String name = getString(R.string.custom_server_url);
        // Starts at the custom position and is replaced by the last endpoint whose URL equals the
        // stored one; a stored URL not in the list leaves the custom-server text as the label.
        selectedIndex = ServerEnvironments.endpointUrls.length;
        for (int index = 0; index < ServerEnvironments.endpointUrls.length; index++) {
            if (TextUtils.equals(url, ServerEnvironments.endpointUrls[index])) {
                name = ServerEnvironments.environmentNames[index];
                selectedIndex = index;
            }
        }
        builder.append(name);
        serverUrlButton.setText(builder.toString());
    }

    private void showServerChooser(View view) {
        // The chooser lists every environment name plus a final custom entry at index
        // environmentNames.length, while selectedIndex uses endpointUrls.length for the custom
        // case, so the two arrays line up only when they have equal length.
        String[] names = new String[ServerEnvironments.environmentNames.length + 1];
        int nameIndex = 0;
        for (String environmentName : ServerEnvironments.environmentNames) {
            names[nameIndex++] = environmentName;
        }
        names[ServerEnvironments.environmentNames.length] = getString(R.string.custom_server_url);

        // The item listener does nothing; the chosen row is read from the list only when OK is
        // pressed, and setCancelable(false) leaves OK and Cancel as the only ways to close the
        // dialog.
        new AlertDialog.Builder(getContext(), R.style.AppTheme_AlertDialogTheme)
                .setTitle(R.string.select_server_url)
                .setSingleChoiceItems(names, selectedIndex, (dialog, which) -> { /* Nothing here */ })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> onServerSelected(dialog, which))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {dialog.dismiss();})
                .setCancelable(false)
                .show();
    }

    private void onResetClick(View view) {
        // If the switch was on, this fires onExtendedLogsToggled, which stores false and flags the
        // API client for rebuild.
        extendedLogsSwitch.setChecked(false);

        pendingUrl = getString(R.string.server_uri);
        preferences.putBoolean("key_developer_mode_enabled", false);
        applyServerUrl();
    }

    private void onExtendedLogsToggled(CompoundButton buttonView, boolean isChecked) {
        preferences.putBoolean("key_extended_logs_enabled", isChecked);
        ObrazoApiClient.needRebuildApiClient();
    }

    private void onServerSelected(DialogInterface dialog, int which) {
        dialog.dismiss();
        // Reads the row checked in the single-choice list, which starts at selectedIndex.
        int selectedItemPosition = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
        if (selectedItemPosition != ServerEnvironments.environmentNames.length) {
            // Picking the environment already in use does nothing; for example with selectedIndex
            // 1, OK on row 1 leaves the URL and the session untouched.
            if (selectedItemPosition != selectedIndex) {
                pendingUrl = ServerEnvironments.endpointUrls[selectedItemPosition];
                applyServerUrl();
            }
        } else {
            // Picking custom prefills the input with the stored URL when the current server is
            // already custom, and otherwise with the scheme text only.
            String predefinedAddress = selectedIndex == ServerEnvironments.environmentNames.length ?
                    preferences.getStringOrDefault("key_server_url", getString(R.string.server_uri)) : "https://";
            InputDialogFragment inputDialog = InputDialogFragment.newInstance(getString(R.string.input_custom_server_url_title), getString(android.R.string.ok),
                    getString(android.R.string.cancel), predefinedAddress, "INPUT_DIALOG_CUSTOM_SERVER_URL", R.style.AppTheme_AlertDialogTheme);
            inputDialog.setListener(this);
            inputDialog.show(getParentFragmentManager(), "INPUT_DIALOG_CUSTOM_SERVER_URL");
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((androidx.appcompat.app.AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.title_developer));
    }

    @Override
    public void onSubmit(String input, String tag) {
        if (TextUtils.isEmpty(input)) {
            Toast.makeText(getActivity(), getResources().getString(R.string.url_is_empty), Toast.LENGTH_LONG).show();
            return;
        }

        if (input.charAt(input.length() - 1) == '/') {
            input = input.substring(0, input.length() - 1);
        }

        if (isValidUrl(input)) {
            pendingUrl = input;
            applyServerUrl();
        } else {
            Toast.makeText(getActivity(), getResources().getString(R.string.url_is_not_valid), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCancelled(String tag) {
        // Nothing here.
    }

    /**
     * Does nothing when getActivity() is null. Logout happens before login starts; the URL is stored and the
     * client is flagged for rebuild before the screen closes.
     */
    private void applyServerUrl() {
        if (getActivity() != null) {
            if (needLogout)
                AppComponents.getInstance().getLoginPresenter().clearCredentials();

            LoginActivity.startLogin(getContext());
            preferences.putString("key_server_url", pendingUrl);
            ObrazoApiClient.needRebuildApiClient();
            getActivity().finish();
        }
    }

    private boolean isValidUrl(String url) {
        String[] parts = url.split("\\s+");
        String lastPart = parts[parts.length - 1];

        String[] actualUrl = lastPart.split("\\.");

        boolean result = true;

        if (lastPart.length() > 6 && lastPart.substring(0, 7).equalsIgnoreCase("http://")) {
            if (actualUrl.length < 2 || hasEmptyPart(actualUrl))
                result = false;
        } else if (lastPart.length() > 7 && lastPart.substring(0, 8).equalsIgnoreCase("https://")) {
            if (actualUrl.length < 2 || hasEmptyPart(actualUrl))
                result = false;
        } else
            result = false;
        return result;
    }

    /**
     * Returns true at the first null or empty element, and false when there is none.
     */
    private boolean hasEmptyPart(String[] array) {
        boolean result = false;
        for (String string : array) {
            if (TextUtils.isEmpty(string)) {
                result = true;
                break;
            }
        }
        return result;
    }
}
