/*
 * Binds the dashboard layout, the largest here, to typed fields for its 25 required child views.
 * These include buttons, check boxes, edit texts, four radio buttons and their radio group, four
 * switches, text views, a toolbar and two web views. inflate loads activity_dashboard and passes
 * the root to bind. bind looks up each view by ID in a fixed order and builds the holder, or it
 * throws naming the first ID not found. Each field is final and non-null once an instance exists,
 * so callers can use any of them without null checks.
 */
package com.sydetia.socks5.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydetia.socks5.R;

public final class ActivityDashboardBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RelativeLayout adFrame;

    @NonNull
    public final Button buttonControl;

    @NonNull
    public final Button buttonList;

    @NonNull
    public final CardView cardView;

    @NonNull
    public final CheckBox checkBoxIPv4;

    @NonNull
    public final CheckBox checkBoxIPv6;

    @NonNull
    public final EditText editTextIPv4;

    @NonNull
    public final EditText editTextIPv6;

    @NonNull
    public final RadioButton radio1;

    @NonNull
    public final RadioButton radio2;

    @NonNull
    public final RadioButton radio3;

    @NonNull
    public final RadioButton radio4;

    @NonNull
    public final RadioGroup radioGroup;

    @NonNull
    public final ScrollView scrollView2;

    @NonNull
    public final Switch switchCloudflare;

    @NonNull
    public final Switch switchCustom;

    @NonNull
    public final Switch switchFilter;

    @NonNull
    public final Switch switchIP;

    @NonNull
    public final TextView textViewCredits;

    @NonNull
    public final TextView textViewIPv4;

    @NonNull
    public final TextView textViewIPv6;

    @NonNull
    public final TextView textViewOutput;

    @NonNull
    public final Toolbar toolbarDashboard;

    @NonNull
    public final WebView webView;

    @NonNull
    public final WebView webViewMaps;

    /**
     * Private, so only bind creates instances. Many parameters share a type, four Switches and
     * four TextViews among them, so swapping two arguments here or in the call from bind would
     * still compile but attach the wrong views.
     */
    private ActivityDashboardBinding(@NonNull ConstraintLayout rootView, @NonNull RelativeLayout adFrame,
            @NonNull Button buttonControl, @NonNull Button buttonList, @NonNull CardView cardView,
            @NonNull CheckBox checkBoxIPv4, @NonNull CheckBox checkBoxIPv6, @NonNull EditText editTextIPv4,
            @NonNull EditText editTextIPv6, @NonNull RadioButton radio1, @NonNull RadioButton radio2,
            @NonNull RadioButton radio3, @NonNull RadioButton radio4, @NonNull RadioGroup radioGroup,
            @NonNull ScrollView scrollView2, @NonNull Switch switchCloudflare, @NonNull Switch switchCustom,
            @NonNull Switch switchFilter, @NonNull Switch switchIP, @NonNull TextView textViewCredits,
            @NonNull TextView textViewIPv4, @NonNull TextView textViewIPv6, @NonNull TextView textViewOutput,
            @NonNull Toolbar toolbarDashboard, @NonNull WebView webView, @NonNull WebView webViewMaps) {
        this.rootView = rootView;
        this.adFrame = adFrame;
        this.buttonControl = buttonControl;
        this.buttonList = buttonList;
        this.cardView = cardView;
        this.checkBoxIPv4 = checkBoxIPv4;
        this.checkBoxIPv6 = checkBoxIPv6;
        this.editTextIPv4 = editTextIPv4;
        this.editTextIPv6 = editTextIPv6;
        this.radio1 = radio1;
        this.radio2 = radio2;
        this.radio3 = radio3;
        this.radio4 = radio4;
        this.radioGroup = radioGroup;
        this.scrollView2 = scrollView2;
        this.switchCloudflare = switchCloudflare;
        this.switchCustom = switchCustom;
        this.switchFilter = switchFilter;
        this.switchIP = switchIP;
        this.textViewCredits = textViewCredits;
        this.textViewIPv4 = textViewIPv4;
        this.textViewIPv6 = textViewIPv6;
        this.textViewOutput = textViewOutput;
        this.toolbarDashboard = toolbarDashboard;
        this.webView = webView;
        this.webViewMaps = webViewMaps;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityDashboardBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false so the layout root comes back for bind. Attaching is done
        // separately below, which needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_dashboard, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // bind runs after any addView, so a missing view throws with the root already in the
        // parent.
        return bind(root);
    }

    @NonNull
    public static ActivityDashboardBinding bind(@NonNull View rootView) {
        // Leaves the block with the ID of the first missing view.
        int id;
        missingId: {
            // Lookups run in this order, and the first failure ends the block. For example, if
            // both switchIP and webView are missing, switchIP is checked first and only its name
            // is reported.
            id = R.id.adFrame;
            RelativeLayout adFrame = ViewBindings.findChildViewById(rootView, id);
            if (adFrame == null) {
                break missingId;
            }

            id = R.id.buttonControl;
            Button buttonControl = ViewBindings.findChildViewById(rootView, id);
            if (buttonControl == null) {
                break missingId;
            }

            id = R.id.buttonList;
            Button buttonList = ViewBindings.findChildViewById(rootView, id);
            if (buttonList == null) {
                break missingId;
            }

            id = R.id.cardView;
            CardView cardView = ViewBindings.findChildViewById(rootView, id);
            if (cardView == null) {
                break missingId;
            }

            id = R.id.checkBoxIPv4;
            CheckBox checkBoxIPv4 = ViewBindings.findChildViewById(rootView, id);
            if (checkBoxIPv4 == null) {
                break missingId;
            }

            id = R.id.checkBoxIPv6;
            CheckBox checkBoxIPv6 = ViewBindings.findChildViewById(rootView, id);
            if (checkBoxIPv6 == null) {
                break missingId;
            }

            id = R.id.editTextIPv4;
            EditText editTextIPv4 = ViewBindings.findChildViewById(rootView, id);
            if (editTextIPv4 == null) {
                break missingId;
            }

            id = R.id.editTextIPv6;
            EditText editTextIPv6 = ViewBindings.findChildViewById(rootView, id);
            if (editTextIPv6 == null) {
                break missingId;
            }

            // Each radio button is searched for from the root, not from radioGroup. Nesting in the
            // layout therefore does not change which views are found.
            id = R.id.radio1;
            RadioButton radio1 = ViewBindings.findChildViewById(rootView, id);
            if (radio1 == null) {
                break missingId;
            }

            id = R.id.radio2;
            RadioButton radio2 = ViewBindings.findChildViewById(rootView, id);
            if (radio2 == null) {
                break missingId;
            }

            id = R.id.radio3;
            RadioButton radio3 = ViewBindings.findChildViewById(rootView, id);
            if (radio3 == null) {
                break missingId;
            }

            id = R.id.radio4;
            RadioButton radio4 = ViewBindings.findChildViewById(rootView, id);
            if (radio4 == null) {
                break missingId;
            }

            // The radio group is checked after all four buttons. A layout missing only the group
            // still gets past the radio button checks before failing here.
            id = R.id.radioGroup;
            RadioGroup radioGroup = ViewBindings.findChildViewById(rootView, id);
            if (radioGroup == null) {
                break missingId;
            }

            // The ID name includes a trailing digit, and the same name is used for the field, so
            // renaming it in the layout requires the same rename here.
            id = R.id.scrollView2;
            ScrollView scrollView2 = ViewBindings.findChildViewById(rootView, id);
            if (scrollView2 == null) {
                break missingId;
            }

            id = R.id.switchCloudflare;
            Switch switchCloudflare = ViewBindings.findChildViewById(rootView, id);
            if (switchCloudflare == null) {
                break missingId;
            }

            id = R.id.switchCustom;
            Switch switchCustom = ViewBindings.findChildViewById(rootView, id);
            if (switchCustom == null) {
                break missingId;
            }

            id = R.id.switchFilter;
            Switch switchFilter = ViewBindings.findChildViewById(rootView, id);
            if (switchFilter == null) {
                break missingId;
            }

            id = R.id.switchIP;
            Switch switchIP = ViewBindings.findChildViewById(rootView, id);
            if (switchIP == null) {
                break missingId;
            }

            id = R.id.textViewCredits;
            TextView textViewCredits = ViewBindings.findChildViewById(rootView, id);
            if (textViewCredits == null) {
                break missingId;
            }

            id = R.id.textViewIPv4;
            TextView textViewIPv4 = ViewBindings.findChildViewById(rootView, id);
            if (textViewIPv4 == null) {
                break missingId;
            }

            id = R.id.textViewIPv6;
            TextView textViewIPv6 = ViewBindings.findChildViewById(rootView, id);
            if (textViewIPv6 == null) {
                break missingId;
            }

            id = R.id.textViewOutput;
            TextView textViewOutput = ViewBindings.findChildViewById(rootView, id);
            if (textViewOutput == null) {
                break missingId;
            }

            id = R.id.toolbarDashboard;
            Toolbar toolbarDashboard = ViewBindings.findChildViewById(rootView, id);
            if (toolbarDashboard == null) {
                break missingId;
            }

            id = R.id.webView;
            WebView webView = ViewBindings.findChildViewById(rootView, id);
            if (webView == null) {
                break missingId;
            }

            // This is the last lookup, so reaching the return below means all 25 child views were
            // found.
            id = R.id.webViewMaps;
            WebView webViewMaps = ViewBindings.findChildViewById(rootView, id);
            if (webViewMaps == null) {
                break missingId;
            }

            // Argument order must match the constructor's parameter order exactly. The
            // ConstraintLayout cast runs only once every lookup has passed, and any other root
            // type throws ClassCastException.
            return new ActivityDashboardBinding((ConstraintLayout) rootView, adFrame, buttonControl, buttonList,
                    cardView, checkBoxIPv4, checkBoxIPv6, editTextIPv4, editTextIPv6, radio1, radio2, radio3, radio4,
                    radioGroup, scrollView2, switchCloudflare, switchCustom, switchFilter, switchIP, textViewCredits,
                    textViewIPv4, textViewIPv6, textViewOutput, toolbarDashboard, webView, webViewMaps);
        }
        // id still holds the ID of the lookup that broke out of the block. getResourceName turns
        // it into a package:type/entry string for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // No partial binding is returned. Any mismatch between the layout and this class stops
        // construction here.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
