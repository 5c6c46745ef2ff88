package com.zentatix.lib.privacy;

import android.text.Html;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.lib.privacy.models.ui.TCConsentElement;
import com.zentatix.lib.privacy.models.ui.TCSettingsViewElement;
import com.zentatix.lib.privacy.models.ui.TCSimpleLabelElement;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter of the purposes screen: label rows, and a consent row for each element of
 * the UI manager, its sub-elements right after it.
 */
class TCPurposesViewsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private static final int SIMPLE_LABEL_TYPE = 0;
    private static final int CONSENT_TYPE = 1;

    private final TCPrivacyCenter center;
    /**
     * The rows are flat: each element is followed by its sub-elements, one level deep only.
     */
    private final List<TCSettingsViewElement> rows = new ArrayList<>();

    TCPurposesViewsListAdapter(TCPrivacyCenter center) {
        this.center = center;
        refresh();
    }

    /** Reads the UI manager's elements again and redraws the rows. */
    void refresh() {
        // The rows are rebuilt from scratch, and every row is redrawn.
        rows.clear();
        for (TCSettingsViewElement element : center.getUiManager().getConsentCategoriesViewsElements()) {
            rows.add(element);
            if (element instanceof TCConsentElement) {
                rows.addAll(((TCConsentElement) element).getSubElements());
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Any row that is not a consent element is treated as a label, and onBindViewHolder casts
        // it to TCSimpleLabelElement.
        return rows.get(position) instanceof TCConsentElement ? CONSENT_TYPE : SIMPLE_LABEL_TYPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == CONSENT_TYPE ? R.layout.tc_pc_consent_element_view : R.layout.tc_pc_simple_label_view;
        // The body is empty, because ViewHolder is abstract.
        return new RecyclerView.ViewHolder(LayoutInflater.from(center).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (!(rows.get(position) instanceof TCConsentElement)) {
            // The label layout's root has to be a TextView.
            bindLabel((TextView) holder.itemView, (TCSimpleLabelElement) rows.get(position));
            return;
        }
        final TCConsentElement element = (TCConsentElement) rows.get(position);
        // The whole list is redrawn after a switch, because the UI manager may change other
        // categories too.
        bindConsent(holder.itemView, element, center.getUiManager(), this::refresh);

        TextView detailsTv = holder.itemView.findViewById(R.id.legales_button);
        detailsTv.setText(center.getUiManager().getPrivacyJson().getTexts().getGeneric().getDetailButton());
        detailsTv.setOnClickListener(v -> center.popPurposeDetailsFragment(element));
    }

    /** Style 1 is a bold heading, style 2 a text with web links, any other plain text. */
    private static void bindLabel(TextView tv, TCSimpleLabelElement label) {
        if (label.getViewStyle() == 1) {
            // The text goes in as HTML, so markup in it is rendered. For example, "Ads" shows as a
            // bold "Ads : ".
            tv.setText(Html.fromHtml("<b>" + label.getText() + " : </b>"));
        } else {
            // The mask is set on every bind, because a recycled view may still carry the mask of
            // its previous row.
            tv.setAutoLinkMask(label.getViewStyle() == 2 ? Linkify.WEB_URLS : 0);
            tv.setText(label.getText());
        }
    }

    /**
     * Shows the element's name, description and switch in a tc_pc_consent_element_view; a mandatory
     * element's switch is on and disabled. A user's switch goes to the UI manager, then afterSwitch
     * runs.
     */
    static void bindConsent(View row, final TCConsentElement element, final TCPrivacyUIManager uiManager,
                            final Runnable afterSwitch) {
        ((TextView) row.findViewById(R.id.header_tv)).setText(element.getCategory().getName());
        ((TextView) row.findViewById(R.id.consent_view_description)).setText(element.getCategory().getDescription());

        TextView consentLabelTv = row.findViewById(R.id.consent_switch_label_tv);
        SwitchCompat consentSwitch = row.findViewById(R.id.consent_interests_switch);
        // Without a switch, the label and the switch are hidden, but the state below is still set.
        int visibility = element.hasSwitch() ? View.VISIBLE : View.GONE;
        consentLabelTv.setVisibility(visibility);
        consentSwitch.setVisibility(visibility);
        consentLabelTv.setText(uiManager.getPrivacyJson().getTexts().getGeneric().getConsentDef());

        // The listener is set after the state, so that only the user's changes reach the UI manager.
        consentSwitch.setOnCheckedChangeListener(null);
        consentSwitch.setChecked(element.isExplicitlyConsented() || element.isMandatoryConsented());
        // A mandatory element's switch stays on, and the user cannot turn it off.
        consentSwitch.setEnabled(!element.isMandatoryConsented());
        consentSwitch.setOnCheckedChangeListener((button, isChecked) -> {
            // afterSwitch runs only after the UI manager has taken the new state.
            uiManager.setConsentAndRecheckRelatedCategoryState(isChecked, element);
            afterSwitch.run();
        });
    }
}
