/*
 * Builds one label per supported region, in the same sorted order as the region list, so a spinner
 * position indexes both. Selections set in code update knownPosition first. The spinner's own
 * later report of that position therefore stays silent, and only a user's move reaches the
 * listener.
 */
package com.vellalor.mobilelocationapp.countrypicker;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

/**
 * A list of the countries that libphonenumber knows, each shown with its calling code; the
 * selection is the country's ISO 3166 alpha-2 code.
 */
public class CountryCodePicker extends Spinner {

    public interface OnCountryChangeListener {
        void onCountrySelected();
    }

    /**
     * The TreeSet sorts the codes alphabetically, so DE comes before FR, and the list then gives
     * lookup by index.
     */
    private final List<String> regions = new ArrayList<>(new TreeSet<>(PhoneNumberUtil.getInstance().getSupportedRegions()));
    private Typeface typeface;
    private OnCountryChangeListener listener;
    /** The position last set in code or reported; the listener hears only selections that move from it. */
    private int knownPosition;

    public CountryCodePicker(Context context, AttributeSet attrs) {
        super(context, attrs, Spinner.MODE_DROPDOWN);
        List<String> labels = new ArrayList<>();
        for (String region : regions) {
            // Region DE gives +49 followed by the country's name in the device's language.
            labels.add("+" + PhoneNumberUtil.getInstance().getCountryCodeForRegion(region) + " "
                    + new Locale("", region).getDisplayCountry());
        }
        setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, labels) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                return typed(super.getView(position, convertView, parent));
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                return typed(super.getDropDownView(position, convertView, parent));
            }
        });
        String country = Locale.getDefault().getCountry();
        // An empty device country falls back to US. A country that libphonenumber lacks leaves the
        // spinner's first region selected.
        setCountryForNameCode(country.isEmpty() ? "US" : country);
        setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // After setCountryForNameCode with fr, the spinner's report of that position is
                // silent; picking another row fires the listener once.
                if (listener != null && position != knownPosition) {
                    listener.onCountrySelected();
                }
                // Updated on every report, so repeated reports of the same position stay silent.
                knownPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    private View typed(View view) {
        // Applied to the closed row and to the dropdown rows each time a row is bound, so a
        // typeface set later shows as rows are rebound.
        if (typeface != null && view instanceof TextView) {
            ((TextView) view).setTypeface(typeface);
        }
        return view;
    }

    public void setTypeFace(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setCountryForNameCode(String nameCode) {
        // Upper-cased with a fixed locale, so in becomes IN even on a Turkish-language device. A
        // null or unknown code changes nothing.
        int index = nameCode == null ? -1 : regions.indexOf(nameCode.toUpperCase(Locale.US));
        if (index >= 0) {
            // Set before setSelection so the report that follows doesn't reach the listener.
            knownPosition = index;
            setSelection(index);
        }
    }

    public String getSelectedCountryNameCode() {
        return regions.get(getSelectedItemPosition());
    }

    public void setOnCountryChangeListener(OnCountryChangeListener listener) {
        this.listener = listener;
    }
}
