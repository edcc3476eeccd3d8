/*
 * Login screen that reads a phone number and an access code, checks them and hands them to the
 * login presenter. onCreateView wires each input to an ErrorClearingWatcher that hides its field's
 * error as soon as the text changes, and the login button runs onLoginClick. One fixed pair of
 * inputs instead enables developer mode and extended logs and opens the developer screen, skipping
 * validation and login.
 */
package app.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;
import com.obrazo.alarmnew.core.AppComponents;
import com.obrazo.alarmnew.ui.activity.DeveloperActivity;

import app.logging.LogWrapper;

import se.sensec.personlarm.R;

/**
 * Fragment responsible of authenticating user to the backend.
 */
public class LoginFragment extends LoggingFragment {

    private EditText phoneInput;
    private EditText accessCodeInput;
    private TextInputLayout usernameLayout;
    private TextInputLayout passwordLayout;
    /**
     * Separate from the inherited logger, and null until onCreate runs.
     */
    private LogWrapper classLogger;


    /**
     * Creates new fragment
     * @return New fragment instance
     */
    public static LoginFragment newInstance() {
        LoginFragment f = new LoginFragment();
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        classLogger = LogWrapper.forClass(getClass());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        usernameLayout = rootView.findViewById(R.id.textInputLayoutUsername);
        phoneInput = rootView.findViewById(R.id.editPhoneNumber);
        // Moves the cursor to the end when the layout already supplies text in the phone field.
        if (phoneInput.getText().length() > 0)
            phoneInput.setSelection(phoneInput.getText().length());
        // Each watcher clears only the error of the layout it was given, so editing one field
        // leaves the other field's error in place.
        phoneInput.addTextChangedListener(new ErrorClearingWatcher(usernameLayout));

        passwordLayout = rootView.findViewById(R.id.textInputLayoutPassword);
        accessCodeInput = rootView.findViewById(R.id.editAccessCode);
        accessCodeInput.addTextChangedListener(new ErrorClearingWatcher(passwordLayout));

        Button loginButton = rootView.findViewById(R.id.buttonLogin);
        loginButton.setOnClickListener(v -> onLoginClick(v));

        return rootView;
    }

    /**
     * Checks both fields without stopping at the first failure, so both can show an error at once.
     * The phone must be non-empty, at least three characters long and begin with '+'; the code
     * must be non-empty. For example "+4" fails as too short, "123" fails for lacking '+', and
     * "+46" passes.
     */
    private boolean validateInputs(String nativePhone, String accessCode) {
        boolean validationPassed = true;
        if (!TextUtils.isEmpty(nativePhone)) {
            if (nativePhone.length() < 3) {
                validationPassed = false;
                usernameLayout.setErrorEnabled(true);
                usernameLayout.setError(getString(R.string.phonenumbertoshort));
            } else {
                char codeBeginChar = nativePhone.charAt(0);
                if (codeBeginChar != '+') {
                    validationPassed = false;
                    usernameLayout.setErrorEnabled(true);
                    usernameLayout.setError(getString(R.string.phonenumbermuststartwithplust));
                }
            }
        } else {
            validationPassed = false;
            usernameLayout.setErrorEnabled(true);
            usernameLayout.setError(getString(R.string.phonenumbertoshort));
        }

        if (TextUtils.isEmpty(accessCode)) {
            validationPassed = false;
            passwordLayout.setErrorEnabled(true);
            passwordLayout.setError(getString(R.string.accesscodetoshort));
        }

        return validationPassed;
    }

    private void onLoginClick(View view) {
        classLogger.trace("press login button");

        // The values are read as typed, with no trimming, so leading or trailing spaces go into
        // validation and on to the presenter.
        String phone = phoneInput.getText().toString();
        String accessCode = accessCodeInput.getText().toString();

        // Hidden credentials that open the developer settings
        if (TextUtils.equals(phoneInput.getText().toString(), "+15555550100") &&
                TextUtils.equals(accessCodeInput.getText().toString(), "0000")) {
            // Both flags are stored before the developer screen opens, and no login request is
            // made on this path.
            AppComponents.getInstance().getSettings().putBoolean("key_developer_mode_enabled", true);
            AppComponents.getInstance().getSettings().putBoolean("key_extended_logs_enabled", true);
            DeveloperActivity.start(getActivity());
        } else if (validateInputs(phone, accessCode)) {
            AppComponents.getInstance().getLoginPresenter().login(phone, accessCode);
        }
    }

    private final class ErrorClearingWatcher implements TextWatcher {

        private final TextInputLayout layout;

        ErrorClearingWatcher(TextInputLayout layout) {
            this.layout = layout;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Nothing here.
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Disabling the error on every change hides a message set by validateInputs as soon as
            // the user types or deletes a character.
            layout.setErrorEnabled(false);
        }

        @Override
        public void afterTextChanged(Editable s) {
           // Nothing here.
        }
    }
}
