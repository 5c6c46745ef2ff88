/*
 * Shows one consent element in a single consent row and turns the row's legales_button into a link
 * to the vendors of that element's category. The element has to be set through setConsentItem
 * before the view is created.
 */
package com.zentatix.lib.privacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zentatix.lib.privacy.models.ui.TCConsentElement;

/**
 * The details of one consent element: its name, description and switch, and a button to the
 * vendors of its category.
 */
public class TCPurposesDetailsFragment extends Fragment {

    /**
     * The element lives only in this field, not in the fragment's arguments.
     */
    private TCConsentElement consentItem;

    void setConsentItem(TCConsentElement element) {
        consentItem = element;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final TCPrivacyCenter center = (TCPrivacyCenter) requireActivity();
        View view = inflater.inflate(R.layout.tc_pc_consent_element_view, container, false);
        // The single row has nothing else to redraw after a switch, so afterSwitch does nothing.
        TCPurposesViewsListAdapter.bindConsent(view, consentItem, center.getUiManager(), () -> { });

        // The row layout's details button is reused here, relabeled, as the vendors button.
        TextView vendorsButton = view.findViewById(R.id.legales_button);
        vendorsButton.setText(R.string.tc_pc_vendors);
        vendorsButton.setOnClickListener(v -> center.popRelatedVendorFragmentTo(consentItem.getCategory()));
        return view;
    }
}
