/*
 * Binds the about screen's layout to typed view references. The inflate methods load the
 * activity_about layout and pass its root to bind. bind looks up nine required child views by ID:
 * four buttons, one image and four text views. It then builds the holder, or it throws an
 * exception naming the first ID it could not find. Each reference is final and points into the one
 * view tree it was bound against. Callers read the public fields and place the root returned by
 * getRoot.
 */
package com.sydetia.socks5.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.sydetia.socks5.R;

public final class ActivityAboutBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button buttonConsole;

    @NonNull
    public final Button buttonLicense;

    @NonNull
    public final Button buttonPrivacy;

    @NonNull
    public final Button buttonRate;

    @NonNull
    public final ImageView imageViewLogo;

    @NonNull
    public final TextView textViewBrand1;

    @NonNull
    public final TextView textViewBrand2;

    @NonNull
    public final TextView textViewCopyright;

    @NonNull
    public final TextView textViewVersion;

    /**
     * Private, so bind is the only way to get an instance, and bind is what guarantees the
     * non-null fields. The constructor itself stores its arguments without checking them.
     */
    private ActivityAboutBinding(@NonNull ConstraintLayout rootView, @NonNull Button buttonConsole,
            @NonNull Button buttonLicense, @NonNull Button buttonPrivacy, @NonNull Button buttonRate,
            @NonNull ImageView imageViewLogo, @NonNull TextView textViewBrand1, @NonNull TextView textViewBrand2,
            @NonNull TextView textViewCopyright, @NonNull TextView textViewVersion) {
        this.rootView = rootView;
        this.buttonConsole = buttonConsole;
        this.buttonLicense = buttonLicense;
        this.buttonPrivacy = buttonPrivacy;
        this.buttonRate = buttonRate;
        this.imageViewLogo = imageViewLogo;
        this.textViewBrand1 = textViewBrand1;
        this.textViewBrand2 = textViewBrand2;
        this.textViewCopyright = textViewCopyright;
        this.textViewVersion = textViewVersion;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
        // With a null parent, the inflater has no container to build layout parameters from, so
        // the root's layout_ attributes from the XML are not applied at this point.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is always false here, so the inflater returns the layout's own root; any
        // attaching is done by the explicit addView below. The parent must be non-null whenever
        // attachToParent is true.
        View root = inflater.inflate(R.layout.activity_about, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Binding runs after the optional addView, so a missing view throws while the root is
        // already attached to the parent.
        return bind(root);
    }

    @NonNull
    public static ActivityAboutBinding bind(@NonNull View rootView) {
        // Leaves the block with the ID of the first missing view.
        int id;
        missingId: {
            // The order of these lookups decides which ID is reported. If both buttonLicense and
            // buttonRate are absent, the buttonLicense check runs first and only its name appears
            // in the message.
            id = R.id.buttonConsole;
            Button buttonConsole = ViewBindings.findChildViewById(rootView, id);
            if (buttonConsole == null) {
                break missingId;
            }

            id = R.id.buttonLicense;
            Button buttonLicense = ViewBindings.findChildViewById(rootView, id);
            if (buttonLicense == null) {
                break missingId;
            }

            id = R.id.buttonPrivacy;
            Button buttonPrivacy = ViewBindings.findChildViewById(rootView, id);
            if (buttonPrivacy == null) {
                break missingId;
            }

            id = R.id.buttonRate;
            Button buttonRate = ViewBindings.findChildViewById(rootView, id);
            if (buttonRate == null) {
                break missingId;
            }

            id = R.id.imageViewLogo;
            ImageView imageViewLogo = ViewBindings.findChildViewById(rootView, id);
            if (imageViewLogo == null) {
                break missingId;
            }

            id = R.id.textViewBrand1;
            TextView textViewBrand1 = ViewBindings.findChildViewById(rootView, id);
            if (textViewBrand1 == null) {
                break missingId;
            }

            id = R.id.textViewBrand2;
            TextView textViewBrand2 = ViewBindings.findChildViewById(rootView, id);
            if (textViewBrand2 == null) {
                break missingId;
            }

            id = R.id.textViewCopyright;
            TextView textViewCopyright = ViewBindings.findChildViewById(rootView, id);
            if (textViewCopyright == null) {
                break missingId;
            }

            id = R.id.textViewVersion;
            TextView textViewVersion = ViewBindings.findChildViewById(rootView, id);
            if (textViewVersion == null) {
                break missingId;
            }

            // The cast runs only after all nine lookups succeed. A root that is not a
            // ConstraintLayout throws ClassCastException rather than the missing-view error.
            return new ActivityAboutBinding((ConstraintLayout) rootView, buttonConsole, buttonLicense, buttonPrivacy,
                    buttonRate, imageViewLogo, textViewBrand1, textViewBrand2, textViewCopyright, textViewVersion);
        }
        // Reached only through a break, so id still holds the resource ID of the lookup that
        // failed. getResourceName turns it into a package:type/entry name, such as one ending in
        // id/buttonRate.
        String missingId = rootView.getResources().getResourceName(id);
        // Throwing means a caller never gets a partly filled binding when the layout and this
        // class disagree.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
