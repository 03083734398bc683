/*
 * Shows one PIN entry under a title and copies whatever is typed into UserAppModel each time it
 * changes. Subclasses override only getTitle and setCode, picking their title and which code field
 * they fill. Each class keeps its most recently constructed page in its own static instance field,
 * and clearPin empties that page's entry.
 */
package com.vellalor.mobilelocationapp.ui.fragments.servicecodes;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alimuzaffar.lib.pin.PinEntryEditText;
import com.vellalor.mobilelocationapp.R;
import com.vellalor.mobilelocationapp.ui.App;
import com.vellalor.mobilelocationapp.ui.models.UserAppModel;

/**
 * The first service-code page: a 6-digit PIN whose typed text is the model's first code. The
 * other pages keep theirs in the next codes.
 */
public class ServiceCodesBaseFragment extends Fragment {

    /**
     * Set only for pages of this exact class; each subclass holds its own pages in its own
     * instance field.
     */
    public static ServiceCodesBaseFragment instance;

    PinEntryEditText etPinCode;

    public ServiceCodesBaseFragment() {
        // A subclass constructor runs this one first, so the class check keeps it from putting a
        // subclass page into the base page's instance.
        if (getClass() == ServiceCodesBaseFragment.class) {
            instance = this;
        }
    }

    /** The page's title. */
    int getTitle() {
        return R.string.txt_first_service_code;
    }

    /** Keeps the page's code in the model. */
    void setCode(UserAppModel model, String code) {
        model.firstCode = code;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_service_code, container, false);
        TextView tvTitle = view.findViewById(R.id.tv_service_code_title);
        tvTitle.setText(getTitle());
        etPinCode = view.findViewById(R.id.et_pin_code);
        App.applyBoldTypeface(tvTitle);
        etPinCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the page after its check keeps the code that was checked.
                if (s.length() > 0) {
                    // The model field is written on every keystroke, so it holds a partial code
                    // such as "123" until the PIN is complete.
                    setCode(UserAppModel.getInstance(), s.toString());
                }
            }
        });
        return view;
    }

    public void clearPin() {
        if (etPinCode != null) {
            // Before onCreateView has run, etPinCode is null and clearing does nothing.
            etPinCode.getText().clear();
        }
    }
}
