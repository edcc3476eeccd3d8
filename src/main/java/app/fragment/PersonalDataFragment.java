/*
 * Shows a fixed screen describing personal data collection: onCreateView inflates its layout and
 * fills the description text, and onCreate only turns on options-menu handling.
 */
package app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import se.sensec.personlarm.R;

public class PersonalDataFragment extends LoggingFragment {
    public static PersonalDataFragment newInstance() {
        return new PersonalDataFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_personal_data, container, false);

        TextView description = rootView.findViewById(R.id.textViewDescription);
        String brandName = getString(R.string.brand_name);
        // The brand name is passed twice, once for each of the description string's two format
        // arguments.
        description.setText(getString(R.string.personal_data_collection_description, brandName, brandName));
        return rootView;
    }
}
