/*
 * Binds the activity_scan layout, whose root is a RelativeLayout, to its back ImageButton. Both
 * inflate overloads end in bind, which checks that the button exists and pairs it with the root. A
 * layout without btn_back fails at bind time rather than on first use.
 */
package com.teltevia.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.teltevia.app.R;

public final class ActivityScanBinding implements ViewBinding {

    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final ImageButton btnBack;

    private ActivityScanBinding(
            @NonNull RelativeLayout rootView,
            @NonNull ImageButton btnBack) {
        this.rootView = rootView;
        this.btnBack = btnBack;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityScanBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent, so the root is neither attached nor given a container's layout
        // params.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityScanBinding inflate(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating with false keeps the returned view the layout's own root; attaching through
        // addView afterwards gives the same result without handing the parent to bind.
        View root = inflater.inflate(R.layout.activity_scan, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityScanBinding bind(@NonNull View view) {
        // The lookup searches the subtree under view, so view must be the inflated root or an
        // ancestor of the button.
        ImageButton btnBack = ViewBindings.findChildViewById(view, R.id.btn_back);
        if (btnBack == null) {
            throw new NullPointerException("Missing required view with ID: "
                    + view.getResources().getResourceName(R.id.btn_back));
        }
        // The cast requires view to be this layout's RelativeLayout root; passing any other view
        // type throws ClassCastException.
        return new ActivityScanBinding((RelativeLayout) view, btnBack);
    }
}
