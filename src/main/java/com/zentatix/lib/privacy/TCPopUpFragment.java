/*
 * Builds the pop-up view and wires its four buttons to the hosting TCPrivacyCenter. Accept all and
 * refuse all save through the UI manager with the PopUp source, then close the center; the
 * purposes and vendors buttons switch screens inside it.
 */
package com.zentatix.lib.privacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

/**
 * The home screen of the privacy center in IAB mode: accept all, refuse all, or go to the purposes
 * or the vendors.
 */
public class TCPopUpFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tc_pc_popup_layout, container, false);
        // requireActivity throws when the fragment is detached, and the cast fails under any host
        // other than TCPrivacyCenter.
        final TCPrivacyCenter center = (TCPrivacyCenter) requireActivity();

        view.findViewById(R.id.accept_all_button).setOnClickListener(v -> {
            center.getUiManager().onAcceptAll(ETCConsentSource.PopUp);
            center.finish();
        });
        view.findViewById(R.id.refuse_all_button).setOnClickListener(v -> {
            center.getUiManager().onRefuseAll(ETCConsentSource.PopUp);
            center.finish();
        });
        view.findViewById(R.id.purposes_button).setOnClickListener(v -> center.popPurposesFragment());
        view.findViewById(R.id.vendors_button).setOnClickListener(v -> center.popVendorsFragment());
        return view;
    }
}
