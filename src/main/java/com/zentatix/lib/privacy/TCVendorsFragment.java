/*
 * Shows the vendors through TCVendorsViewsListAdapter, narrowed to one category when a filter is
 * set. It reuses TCPurposesFragment.listScreen, so this screen also gets the Save button that
 * saves and closes the center.
 */
package com.zentatix.lib.privacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.zentatix.lib.privacy.models.json.iab.TCCategory;

/**
 * The vendors screen: every vendor, or those of one category.
 */
public class TCVendorsFragment extends Fragment {

    private TCCategory filterCategory;

    /** null lists every vendor. */
    void setFilterCategory(TCCategory category) {
        // Has to be set before onCreateView, which reads it once to build the adapter.
        filterCategory = category;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TCPrivacyCenter center = (TCPrivacyCenter) requireActivity();
        return TCPurposesFragment.listScreen(inflater, container, center,
                new TCVendorsViewsListAdapter(center, filterCategory, center.getUiManager()));
    }
}
