/*
 * Renders one category's vendors as a RecyclerView list of label rows and vendor consent cards,
 * with texts and colours taken from the privacy JSON held by uiManager. The constructor builds the
 * element list once through generateVendorsViewElements, and count, view type and bind all index
 * that same list. getItemViewType picks a type from the element's class, onCreateViewHolder
 * inflates the matching layout and applies the colour customisation once per holder, and
 * onBindViewHolder hands the element to the holder's bindItem. Consent switch changes go back to
 * uiManager.setVendorConsentState, while each card's expanded state is kept on the vendor model
 * itself so that it survives view recycling.
 */
package com.zentatix.lib.privacy;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.zentatix.lib.privacy.models.json.iab.GoogleVendor;
import com.zentatix.lib.privacy.models.json.iab.IABFeature;
import com.zentatix.lib.privacy.models.json.iab.IABPurpose;
import com.zentatix.lib.privacy.models.json.iab.IABSpecialFeature;
import com.zentatix.lib.privacy.models.json.iab.IABSpecialPurpose;
import com.zentatix.lib.privacy.models.json.iab.IABVendor;
import com.zentatix.lib.privacy.models.json.iab.TCCategory;
import com.zentatix.lib.privacy.models.json.privacy.Customisation;
import com.zentatix.lib.privacy.models.json.privacy.Generic;
import com.zentatix.lib.privacy.models.json.privacy.TCCustomCategory;
import com.zentatix.lib.privacy.models.json.privacy.TCCustomVendor;
import com.zentatix.lib.privacy.models.json.privacy.TCVendor;
import com.zentatix.lib.privacy.models.json.privacy.Vendors;
import com.zentatix.lib.privacy.models.ui.TCSettingsViewElement;
import com.zentatix.lib.privacy.models.ui.TCSimpleLabelElement;

import java.util.List;

/**
 * The holder classes are inner (non-static) classes because they read the adapter's inflater,
 * uiManager, customisation and accent colour fields directly.
 */
class TCVendorsViewsListAdapter extends RecyclerView.Adapter<TCVendorsViewsListAdapter.TCViewHolder> {

    /**
     * Only SIMPLE_LABEL_TYPE changes the layout, but giving the three vendor kinds distinct types
     * makes RecyclerView keep a separate recycling pool for each kind.
     */
    private static final int IAB_VENDOR_TYPE = 0;
    private static final int CUSTOM_VENDOR_TYPE = 1;
    private static final int GOOGLE_VENDOR_TYPE = 2;
    private static final int SIMPLE_LABEL_TYPE = 3;

    private final LayoutInflater mInflater;
    private final TCPrivacyUIManager uiManager;

    /**
     * System accent colour, read once in the constructor. It is the default text colour of the
     * details button, and bindCustomisation overrides it when a link colour is configured.
     */
    private final int color;

    private final Customisation customisation;
    /**
     * getItemCount, getItemViewType and onBindViewHolder all read this list, so a position always
     * refers to the same element in all three.
     */
    private List<TCSettingsViewElement> elements;

    TCVendorsViewsListAdapter(Context ctx, TCCategory category, TCPrivacyUIManager uiManager) {
        mInflater = LayoutInflater.from(ctx);
        this.uiManager = uiManager;

        // May be null. Both holder classes check it before applying any colour, so a null value
        // leaves the layout defaults in place.
        this.customisation = uiManager.getPrivacyJson().getCustomisation();
        elements = uiManager.generateVendorsViewElements(category);
        color = uiManager.getSystemColorAccent(ctx);
    }

    @Override
    public int getItemCount() {
        return elements.size();
    }

    @Override
    public void onBindViewHolder(@NonNull TCViewHolder holder, int position) {
        holder.bindItem(elements.get(position));
    }

    @Override
    public int getItemViewType(int position) {

        // Any element that is not one of the three vendor classes falls through to
        // SIMPLE_LABEL_TYPE, and its label holder casts it to TCSimpleLabelElement, so every other
        // element must be of that class.
        if (elements.get(position) instanceof IABVendor) {
            return IAB_VENDOR_TYPE;
        } else if (elements.get(position) instanceof TCCustomVendor) {
            return CUSTOM_VENDOR_TYPE;
        } else if (elements.get(position) instanceof GoogleVendor) {
            return GOOGLE_VENDOR_TYPE;
        } else {
            return SIMPLE_LABEL_TYPE;
        }
    }

    @NonNull
    @Override
    public TCViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view;

        // The IAB, custom and Google vendor types all share the consent card layout and
        // VendorConsentViewHolder. Only the bind step tells them apart.
        if (viewType == SIMPLE_LABEL_TYPE) {
            view = mInflater.inflate(R.layout.tc_pc_simple_label_view, parent, false);
            return new SimpleLabelViewHolder(view);
        } else {
            view = mInflater.inflate(R.layout.tc_pc_consent_element_view, parent, false);
            return new VendorConsentViewHolder(view);
        }

    }

    /**
     * Common base that lets onBindViewHolder call bindItem without knowing which concrete holder
     * it has.
     */
    abstract class TCViewHolder extends RecyclerView.ViewHolder {
        TCViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        abstract void bindItem(final TCSettingsViewElement element);
    }


    class SimpleLabelViewHolder extends TCViewHolder {

        private final TextView tv;

        SimpleLabelViewHolder(@NonNull View itemView) {
            super(itemView);

            tv = itemView.findViewById(R.id.simple_label_text);

            // Colours come from the adapter-wide customisation, not from the element, so they are
            // applied once per holder rather than on every bind.
            bindCustomisation(customisation);
        }

        private void bindCustomisation(final Customisation customisation) {

            // Color.parseColor throws IllegalArgumentException on a string it cannot parse, so
            // each colour value must be a valid colour string such as "#RRGGBB".
            if ((customisation != null) && (customisation.getContent() != null)) {

                if (customisation.getContent().getBackgroundcolor() != null) {
                    int color = Color.parseColor(customisation.getContent().getBackgroundcolor());
                    tv.setBackgroundColor(color);
                }

                if (customisation.getContent().getFontcolor() != null) {
                    int color = Color.parseColor(customisation.getContent().getFontcolor());
                    tv.setTextColor(color);
                }
            }
        }

        @Override
        void bindItem(final TCSettingsViewElement element) {
            // This cast relies on getItemViewType sending only non-vendor elements to this holder.
            TCSimpleLabelElement simpleLabelElement = (TCSimpleLabelElement) element;

            // Style 1 is a bold heading followed by " : "; style 2 turns web URLs into links; any
            // other style is plain text. The mask is set on each bind, as holders are recycled.
            tv.setAutoLinkMask(simpleLabelElement.getViewStyle() == 2 ? Linkify.WEB_URLS : 0);
            if (simpleLabelElement.getViewStyle() == 1) {
                // The label text is placed inside the HTML markup as it is, so any markup inside
                // the text is interpreted too.
                tv.setText(Html.fromHtml("<b>" + simpleLabelElement.getText() + " : </b>"));
            } else {
                tv.setText(simpleLabelElement.getText());
            }
        }
    }

    class VendorConsentViewHolder extends TCViewHolder {

        /**
         * Holds the vendor_drop_down_layout inflated in the constructor. Its visibility follows
         * the vendor's isDetailsShown flag.
         */
        private final LinearLayout dropDownLayout;
        private final TextView detailsTv;
        private TextView titleTv;
        private final TextView consentLabelTv;
        private final SwitchCompat consentSwitch;
        private final TextView vendorPurposesTv;
        private final TextView policyLinkTv;
        private final TextView policyLinkLabel;

        VendorConsentViewHolder(@NonNull View itemView) {
            super(itemView);

            dropDownLayout = itemView.findViewById(R.id.consent_view_drop_down);

            // The two-argument inflate attaches the inflated views to dropDownLayout, so the
            // lookups that follow can also reach views defined in that layout.
            mInflater.inflate(R.layout.vendor_drop_down_layout, dropDownLayout);

            titleTv = itemView.findViewById(R.id.header_tv);
            consentLabelTv = itemView.findViewById(R.id.consent_switch_label_tv);
            consentSwitch = itemView.findViewById(R.id.consent_interests_switch);
            detailsTv = itemView.findViewById(R.id.legales_button);
            vendorPurposesTv = itemView.findViewById(R.id.vendor_purposes_tv);
            policyLinkTv = itemView.findViewById(R.id.vendor_link_tv);
            policyLinkLabel = itemView.findViewById(R.id.vendor_link_label);

            // This is set before bindCustomisation runs, so a configured link colour replaces the
            // accent colour.
            detailsTv.setTextColor(color);

            View consentTextTv = itemView.findViewById(R.id.consent_view_description);
            // The consent description is hidden on every vendor card. Nothing in this adapter
            // makes it visible again.
            consentTextTv.setVisibility(View.GONE);

            bindCustomisation();
        }

        /**
         * Fills vendorPurposesTv from one of three branches: custom vendors first (by
         * isCustomVendor), then IABVendor instances, and any other vendor is cast to GoogleVendor.
         */
        private void appendVendorCategoriesToTv(final TCVendor vendor) {

            // The branches below only append, and holders are reused, so the previous vendor's
            // text has to be cleared first.
            vendorPurposesTv.setText("");

            if (vendor.isCustomVendor()) {
                TCCustomVendor customVendor = (TCCustomVendor) vendor;
                List<TCCustomCategory> cCategories = uiManager.getCustomCategoriesByVendor(customVendor);

                // A custom vendor with no categories leaves the text empty.
                if (!cCategories.isEmpty()) {

                    // The purpose heading appears only when IAB support is enabled on the
                    // TCPrivacy singleton. Otherwise the bullets are shown without a heading.
                    if (TCPrivacy.getInstance().enableIAB) {
                        String purposeTitle = uiManager.getPrivacyJson().getTexts().getOthers().getTitle_purpose();
                        vendorPurposesTv.append(Html.fromHtml("<b>" + purposeTitle + " : </b><br>"));
                    }

                    for (TCCustomCategory category : cCategories) {
                        vendorPurposesTv.append("\u2022 " + category.getName() + ".\n");
                    }
                }

            } else if (vendor instanceof IABVendor) {

                IABVendor iabVendor = (IABVendor) vendor;

                String purposes = uiManager.getPrivacyJson().getTexts().getGeneric().getPurposeDef();
                String spePurposes = uiManager.getPrivacyJson().getTexts().getGeneric().getSpecialPurposeDef();
                String features = uiManager.getPrivacyJson().getTexts().getGeneric().getFeatureDef();
                String speFeatures = uiManager.getPrivacyJson().getTexts().getGeneric().getSpecialFeatureDef();
                String intPurpose = uiManager.getPrivacyJson().getTexts().getGeneric().getLegIntPurposeDef();

                // Five sections follow in a fixed order: purposes, special purposes, features,
                // special features and legitimate-interest purposes. Each writes a bold heading
                // and "• name." lines, and only when its list is not empty.
                List<IABPurpose> iabPurposes = uiManager.getPurposesByVendor(iabVendor);

                if (!iabPurposes.isEmpty()) {
                    vendorPurposesTv.append(Html.fromHtml("<b>" + purposes + " : </b><br>"));

                    for (IABPurpose category : iabPurposes) {
                        vendorPurposesTv.append("\u2022 " + category.getName() + ".\n");
                    }

                }

                List<IABSpecialPurpose> iabSPurposes = uiManager.getSpecialPurposesByVendor(iabVendor);

                if (!iabSPurposes.isEmpty()) {

                    vendorPurposesTv.append(Html.fromHtml("<b>" + spePurposes + " : </b><br>"));

                    for (IABSpecialPurpose category : iabSPurposes) {
                        vendorPurposesTv.append("\u2022 " + category.getName() + ".\n");
                    }
                }

                List<IABFeature> iabFeatures = uiManager.getFeaturesByVendor(iabVendor);

                if (!iabFeatures.isEmpty()) {
                    vendorPurposesTv.append(Html.fromHtml("<b>" + features + " : </b><br>"));

                    for (IABFeature category : iabFeatures) {
                        vendorPurposesTv.append("\u2022 " + category.getName() + ".\n");
                    }

                }

                List<IABSpecialFeature> iabSpecialFeatures = uiManager.getSpecialFeatureByVendor(iabVendor);

                if (!iabSpecialFeatures.isEmpty()) {
                    vendorPurposesTv.append(Html.fromHtml("<b>" + speFeatures + " : </b><br>"));

                    for (IABSpecialFeature category : iabSpecialFeatures) {
                        vendorPurposesTv.append("\u2022 " + category.getName() + ".\n");
                    }
                }

                List<IABPurpose> iabLegInterests = uiManager.getLegInterestsByVendor(iabVendor);

                if (!iabLegInterests.isEmpty()) {
                    vendorPurposesTv.append(Html.fromHtml("<b>" + intPurpose + " : </b><br>"));

                    for (IABPurpose category : iabLegInterests) {
                        vendorPurposesTv.append("\u2022 " + category.getName() + ".\n");
                    }
                }
                // The device storage block is skipped completely when the cookies text is missing
                // from the JSON, even if the vendor uses storage.
                Vendors vendors = uiManager.getPrivacyJson().getTexts().getVendors();

                if (vendors.getDeviceStorageCookies() != null) {
                    // A null max age counts as 0, which suppresses the cookie and lifetime lines.
                    long maxAgeCookie = 0;

                    if (iabVendor.getCookieMaxAgeSeconds() != null) {
                        maxAgeCookie = iabVendor.getCookieMaxAgeSeconds();
                    }

                    // usesNonCookieAccess is a string compared with "true", and it must be
                    // non-null here. For example, max age 3000000 with "true" gives: storage
                    // title, cookies text, ", ", other text, a newline, then the lifetime title
                    // followed by getAgeString's result.
                    if ((maxAgeCookie > 0) || (iabVendor.getUsesNonCookieAccess().equals("true"))) {
                        vendorPurposesTv.append(Html.fromHtml("<b>" + vendors.getDeviceStorageTitle() + " </b>"));
                    }

                    if (maxAgeCookie > 0) {
                        vendorPurposesTv.append(vendors.getDeviceStorageCookies());
                    }

                    if (iabVendor.getUsesNonCookieAccess().equals("true")) {
                        if (maxAgeCookie > 0) {
                            vendorPurposesTv.append(", ");
                        }
                        vendorPurposesTv.append(vendors.getDeviceStorageOther());
                    }

                    if ((maxAgeCookie > 0) || (iabVendor.getUsesNonCookieAccess().equals("true"))) {
                        vendorPurposesTv.append("\n");
                    }
                    if (maxAgeCookie > 0) {
                        vendorPurposesTv.append(Html.fromHtml("<b>" + vendors.getDeviceStorageCookieLifetime() + " </b>"));
                        vendorPurposesTv.append(getAgeString(maxAgeCookie) + "\n");
                    }

                    int visibility = vendor.isDetailsShown() ? View.VISIBLE : View.GONE;
                    dropDownLayout.setVisibility(visibility);
                }

            } else {

                // This cast assumes that every vendor which is neither custom nor IAB is a
                // GoogleVendor.
                GoogleVendor googleVendor = (GoogleVendor) vendor;
                List<String> gDomains = googleVendor.getDomains();

                // A null or empty domain list adds nothing, so the text stays empty.
                if ((gDomains != null) && !gDomains.isEmpty()) {
                    String domainsDef = uiManager.getPrivacyJson().getTexts().getVendors().getDomainsDef();
                    vendorPurposesTv.append(Html.fromHtml("<b>" + domainsDef + " </b> :<br>"));

                    for (String domain : gDomains) {
                        vendorPurposesTv.append(Html.fromHtml("\u2022 " + domain + "<br>"));
                    }
                }
            }
        }

        /**
         * Runs once from the constructor. Per-vendor content is bound later, in bindItem.
         */
        private void bindCustomisation() {

            if (customisation != null) {

                ConstraintLayout layout = itemView.findViewById(R.id.consent_view_layout_container);
                ConstraintLayout itemsLayout = itemView.findViewById(R.id.items_container);

                // The layouts' backgrounds must be GradientDrawables for these casts. mutate()
                // gives this view its own drawable state, so setting a stroke or colour does not
                // also change other views built from the same drawable resource.
                GradientDrawable backgroundGradientBox = (GradientDrawable) itemsLayout.getBackground();
                backgroundGradientBox.mutate();

                GradientDrawable backgroundGradient = (GradientDrawable) layout.getBackground();
                backgroundGradient.mutate();

                if (customisation.getContent() != null) {

                    if (customisation.getContent().getBordercolor() != null) {
                        int color = Color.parseColor(customisation.getContent().getBordercolor());
                        // setStroke takes its width in pixels, so the border is 3 px at any screen
                        // density.
                        backgroundGradientBox.setStroke(3, color);
                        backgroundGradientBox.invalidateSelf();
                    }

                    if (customisation.getContent().getFontcolor() != null) {
                        int color = Color.parseColor(customisation.getContent().getFontcolor());

                        titleTv.setTextColor(color);
                        consentLabelTv.setTextColor(color);
                        policyLinkLabel.setTextColor(color);
                        vendorPurposesTv.setTextColor(color);
                    }

                    if (customisation.getContent().getBackgroundcolor() != null) {

                        int backColor = Color.parseColor(customisation.getContent().getBackgroundcolor());
                        backgroundGradient.setColor(backColor);
                        backgroundGradient.invalidateSelf();
                    }
                }

                // The link colour covers both the details button and the policy URL.
                if ((customisation.getButton() != null) && (customisation.getButton().getLinkcolor() != null)) {
                    int color = Color.parseColor(customisation.getButton().getLinkcolor());

                    detailsTv.setTextColor(color);
                    detailsTv.setLinkTextColor(color);

                    policyLinkTv.setTextColor(color);
                    policyLinkTv.setLinkTextColor(color);
                }
            }
        }

        /**
         * Sets up the underlined details toggle. The label comes from the vendors dropDownButton
         * text and falls back to the generic detailButton text when that is null.
         */
        private void buildLegalButton(final TCVendor vendor) {
            detailsTv.setVisibility(View.VISIBLE);

            String btnTxt;
            String detailsButtonText = uiManager.getPrivacyJson().getTexts().getVendors().getDropDownButton();

            if (detailsButtonText != null)
                btnTxt = uiManager.getPrivacyJson().getTexts().getVendors().getDropDownButton();
            else
                btnTxt = uiManager.getPrivacyJson().getTexts().getGeneric().getDetailButton();

            SpannableString ss = new SpannableString(btnTxt);
            // The underline spans the whole label, from index 0 to its length.
            ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);

            detailsTv.setText(ss);

            // A new listener is set on every bind, replacing the previous one, so a recycled
            // holder always toggles the vendor it currently shows.
            detailsTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // The flag is stored on the vendor model rather than on the holder, so when
                    // the row is rebound, bindItem restores the same expanded or collapsed state.
                    vendor.setDetailsShown(!vendor.isDetailsShown());
                    int visibility = vendor.isDetailsShown() ? View.VISIBLE : View.GONE;
                    dropDownLayout.setVisibility(visibility);
                }
            });

        }


        @Override
        void bindItem(final TCSettingsViewElement element) {
            TCVendor vendor = (TCVendor) element;

            // setChecked runs while the listener from the previous bind is still attached, and
            // that listener holds the previous vendor. Its isPressed guard stops this programmatic
            // change from being written back as that vendor's consent.
            consentSwitch.setChecked(vendor.isConsentSwitchChecked());
            consentSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                    // Only react to changes made by the user, not to programmatic ones.
                    if (consentSwitch.isPressed()) {
                        // Only uiManager records the new consent. The switch is set from
                        // isConsentSwitchChecked on the next bind.
                        uiManager.setVendorConsentState(isChecked, vendor);
                    }
                }
            });

            buildLegalButton(vendor);

            titleTv.setText(vendor.getName());
            consentLabelTv.setText(uiManager.getPrivacyJson().getTexts().getGeneric().getConsentDef());
            policyLinkLabel.setText(Html.fromHtml("<b>" + uiManager.getPrivacyJson().getTexts().getVendors().getPrivacyPolicyText() + " : </b>"));
            policyLinkTv.setText(vendor.getPolicyUrl());

            // Must run after the title and labels are set. It rewrites only vendorPurposesTv and,
            // for IAB vendors, may set the drop-down visibility.
            appendVendorCategoriesToTv(vendor);

            // Every vendor kind gets its expanded state restored here, including custom and Google
            // vendors, whose branch above does not touch the drop-down.
            int visibility = vendor.isDetailsShown() ? View.VISIBLE : View.GONE;
            dropDownLayout.setVisibility(visibility);
        }

        /**
         * Splits seconds into months of 30 days, leftover days and leftover hours; minutes are
         * dropped and the raw seconds always follow in parentheses. For example, 3000000 seconds
         * is 34 days and 17 hours, shown as "1 month 4 days 17 hours (3000000 seconds).".
         */
        String getAgeString(final long secondsAge) {

            // Integer division by 86400 seconds per day drops any partial day. For example,
            // 3000000 seconds gives 34 days.
            long totalDays = secondsAge / (24 * 60 * 60);

            String res = "";
            int months = (int) (totalDays / 30);
            // This is the remainder after whole 30-day months, so 34 days becomes 1 month and 4
            // days.
            int days = (int) (totalDays - months * 30);

            // Hours come from the seconds left over after whole days: 3000000 % 86400 = 62400, and
            // 62400 / 3600 = 17.
            int hours = (int) (secondsAge % (24 * 60 * 60) / (60 * 60));

            // Unit words come from the JSON's generic texts, and the same word is used whatever
            // the count.
            Generic genericTxt = uiManager.getPrivacyJson().getTexts().getGeneric();

            // Zero parts are left out. For example, 3600 seconds produces only the hours part
            // followed by the seconds in parentheses.
            if (months > 0) {
                res = months + " " + genericTxt.getMonth() + " ";
            }

            if (days > 0) {
                res += days + " " + genericTxt.getDay() + " ";
            }

            if (hours > 0) {
                res += hours + " " + genericTxt.getHours() + " ";
            }

            // Under one hour, for example 120 seconds, every part is zero and the result is just
            // "(120 " plus the seconds word plus ").".
            res = res + "(" + secondsAge + " " + genericTxt.getSeconds() + ").";

            return res;
        }
    }
}
