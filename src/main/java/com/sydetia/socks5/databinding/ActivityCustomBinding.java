/*
 * Binds a layout of three required views: a RelativeLayout, a list view and a toolbar, under a
 * ConstraintLayout root. inflate loads activity_custom and passes the root to bind. bind finds
 * each child by ID in order and wraps them, or it throws with the first missing ID.
 */
package com.sydetia.socks5.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydetia.socks5.R;

public final class ActivityCustomBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RelativeLayout adFrame;

    @NonNull
    public final ListView listView;

    @NonNull
    public final Toolbar toolbarCustom;

    private ActivityCustomBinding(@NonNull ConstraintLayout rootView, @NonNull RelativeLayout adFrame,
            @NonNull ListView listView, @NonNull Toolbar toolbarCustom) {
        this.rootView = rootView;
        this.adFrame = adFrame;
        this.listView = listView;
        this.toolbarCustom = toolbarCustom;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityCustomBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCustomBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false so the layout root is returned. Attaching happens afterwards
        // through addView, which needs a non-null parent when attachToParent is true.
        View root = inflater.inflate(R.layout.activity_custom, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCustomBinding bind(@NonNull View rootView) {
        // Leaves the block with the ID of the first missing view.
        int id;
        missingId: {
            // Checked first, so if adFrame and toolbarCustom are both missing, the message names
            // adFrame.
            id = R.id.adFrame;
            RelativeLayout adFrame = ViewBindings.findChildViewById(rootView, id);
            if (adFrame == null) {
                break missingId;
            }

            id = R.id.listView;
            ListView listView = ViewBindings.findChildViewById(rootView, id);
            if (listView == null) {
                break missingId;
            }

            id = R.id.toolbarCustom;
            Toolbar toolbarCustom = ViewBindings.findChildViewById(rootView, id);
            if (toolbarCustom == null) {
                break missingId;
            }

            // Reached only after all three lookups succeed. A root that is not a ConstraintLayout
            // throws ClassCastException instead.
            return new ActivityCustomBinding((ConstraintLayout) rootView, adFrame, listView, toolbarCustom);
        }
        // Converts the failed lookup's ID into a resource name, so the message identifies the view
        // rather than a raw number.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
