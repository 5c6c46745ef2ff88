package com.zentatix.lib.privacy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The purposes screen: the consent categories, each with its switch and details button.
 */
public class TCPurposesFragment extends Fragment {

    private TCPurposesViewsListAdapter adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TCPrivacyCenter center = (TCPrivacyCenter) requireActivity();
        // A new adapter is made with each view, and it reads the UI manager's current states.
        adapter = new TCPurposesViewsListAdapter(center);
        return listScreen(inflater, container, center, adapter);
    }

    /** Redraws the rows from the consent elements' current states. */
    void refreshConsentViews() {
        // adapter is null until the first view is created, so a refresh before then does nothing.
        if (adapter != null) {
            adapter.refresh();
        }
    }

    /**
     * A list of rows above a Save button (id kTCSAVE_BUTTON_ID) that saves the consent and closes
     * the privacy center.
     */
    static View listScreen(LayoutInflater inflater, ViewGroup container, final TCPrivacyCenter center,
                           RecyclerView.Adapter<?> adapter) {
        // The layout's root has to be a LinearLayout, or this cast throws.
        LinearLayout screen = (LinearLayout) inflater.inflate(R.layout.tc_pc_list_layout, container, false);
        RecyclerView list = screen.findViewById(R.id.tc_pc_list);
        list.setLayoutManager(new LinearLayoutManager(center));
        list.setAdapter(adapter);

        // The button is added after the list, so it sits below it on both the purposes and the
        // vendors screens.
        Button saveButton = new Button(center);
        saveButton.setId(TCPrivacyCenter.kTCSAVE_BUTTON_ID);
        saveButton.setText(R.string.tc_pc_save);
        saveButton.setOnClickListener(v -> {
            // The consent is saved before the center closes.
            center.getUiManager().onSaveClick();
            center.finish();
        });
        screen.addView(saveButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        return screen;
    }
}
