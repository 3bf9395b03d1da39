/*
 * Implements the phone-number login step: the spinner picks a country, and the code from
 * Util.COUNTRY_CODE_RESOURCE_LIST fills the code field and userCountry. Tapping Next hides the
 * keyboard, requires an internet connection, reads the number and runs checkInputValidity. If the
 * input is valid, it opens ConfirmNumberDialog with the "+code" string and the number. userCountry
 * is set only by the spinner listener, and the validity check depends on it.
 */
package com.zensadex.wildfire.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zensadex.wildfire.R;
import com.zensadex.wildfire.dialogFragments.ConfirmNumberDialog;
import com.zensadex.wildfire.utils.Util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginNumberFragment extends Fragment {

    EditText inputNumber;
    /**
     * Holds the country code with a leading "+", such as "+91"; it stays null until a spinner name
     * matches a list entry.
     */
    String userCountry;
    String userPhone;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment LoginNumberFragment.
     */
    public static LoginNumberFragment newInstance() {
        LoginNumberFragment fragment = new LoginNumberFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public LoginNumberFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_login_number, container, false);

        inputNumber = (EditText) view.findViewById(R.id.input_number);
        final Spinner inputCountry = (Spinner) view.findViewById(R.id.country_selector);
        final EditText inputCountryCode = (EditText) view.findViewById(R.id.input_country_code);
        TextView buttonNext = (TextView) view.findViewById(R.id.next_button);

        inputCountry.setSelection(0);
        inputCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Child 0 is the view showing the current selection; it is enlarged to 20sp.
                TextView selectedText = (TextView) parent.getChildAt(0);
                if (selectedText != null) {
                    selectedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
                }
                String countryNameFromUser = parent.getItemAtPosition(position).toString();

                for (String entry : Util.COUNTRY_CODE_RESOURCE_LIST) {
                    // Each entry is expected as "code,name". For example, "91,India" puts 91 in
                    // the code field and sets userCountry to "+91". An entry without a comma would
                    // throw ArrayIndexOutOfBoundsException.
                    String[] countryCodeAndName = entry.split(",");
                    if (countryCodeAndName[1].equalsIgnoreCase(countryNameFromUser)) {
                        inputCountryCode.setText(countryCodeAndName[0]);
                        userCountry = "+" + countryCodeAndName[0];
                        // The loop stops at the first name that matches; if none matches, the code
                        // field and userCountry keep their earlier values.
                        break;
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Util.hideSoftKeyboard(getActivity(), v);

                if (!Util.isInternetConnected()) {
                    Util.snackBar("Require internet access to be able to login", getActivity(), null);

                } else {
                    // The number is read at click time, so checkInputValidity sees the current
                    // text.
                    userPhone = inputNumber.getText().toString();
                    if (checkInputValidity()) {

                        // IllegalStateException from showing the dialog is swallowed, and only a
                        // stack trace is printed.
                        try {
                            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                            ConfirmNumberDialog confirmNumberDialog = ConfirmNumberDialog.newInstance(userCountry, userPhone);
                            confirmNumberDialog.setRetainInstance(true);
                            confirmNumberDialog.show(fragmentManager, "fragment");
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        });

        return view;
    }


    private boolean checkInputValidity() {
        // Anchored to the whole string, so the input must contain only digits.
        Pattern regexPattern = Pattern.compile("^[0-9]+$");
        Matcher phoneMatcher = regexPattern.matcher(userPhone);

        // The checks run in order: empty, length 4 to 15, exactly 10 digits for "+91", then digits
        // only. For example, "98765" with "+91" fails the third check, and "12ab5678" passes the
        // length checks but fails the digit check. userCountry must be non-null by the time the
        // third check runs.
        if (userPhone.length() == 0) {
            Util.snackBar("Phone number cannot be left empty", getActivity(), null);

        } else if (userPhone.length() > 15 || userPhone.length() < 4) {
            Util.snackBar("Phone number entered is incorrect", getActivity(), null);

        } else if (userCountry.equals("+91") && userPhone.length() != 10) {
            Util.snackBar("Phone number entered is incorrect", getActivity(), null);

        } else if (!phoneMatcher.matches()) {
            Util.snackBar("Enter only digits in the phone number field", getActivity(), null);

        } else {
            return true;
        }

        // Reached after any failed check, each of which has already shown its own snackbar.
        return false;
    }

}
