/*
 * Binds the pietanze_list_layout layout to an object with one final public field for each of its
 * eight required child views, plus a private root. inflate creates the tree and calls bind. bind
 * looks up each view by id in a fixed order and throws a NullPointerException naming the first id
 * that has no view. When every view is found, bind passes them all to the private constructor, so
 * a returned binding never holds a null reference.
 */
package com.lanbevo.citypizza.CityPizza.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanbevo.citypizza.CityPizza.R;

public final class PietanzeListLayoutBinding implements ViewBinding {
  /**
   * Root of the inflated layout, available to callers only through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgCoverSez;

  @NonNull
  public final TextView lblDescr;

  @NonNull
  public final TextView txtPop;

  @NonNull
  public final TextView txtPrice;

  @NonNull
  public final TextView txtScontistica;

  @NonNull
  public final TextView txtSezione;

  @NonNull
  public final TextView txtTitle;

  @NonNull
  public final View viewSelected;

  /**
   * Private, so a binding exists only after bind has found all eight views.
   */
  private PietanzeListLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgCoverSez, @NonNull TextView lblDescr, @NonNull TextView txtPop,
      @NonNull TextView txtPrice, @NonNull TextView txtScontistica, @NonNull TextView txtSezione,
      @NonNull TextView txtTitle, @NonNull View viewSelected) {
    this.rootView = rootView;
    this.imgCoverSez = imgCoverSez;
    this.lblDescr = lblDescr;
    this.txtPop = txtPop;
    this.txtPrice = txtPrice;
    this.txtScontistica = txtScontistica;
    this.txtSezione = txtSezione;
    this.txtTitle = txtTitle;
    this.viewSelected = viewSelected;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PietanzeListLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent: the root receives no container-derived layout params and is not
    // attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PietanzeListLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed with attachToRoot false, so it only shapes the root's layout params.
    // Attaching happens separately below.
    View root = inflater.inflate(R.layout.pietanze_list_layout, parent, false);
    // A true flag with a null parent makes addView throw a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PietanzeListLayoutBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Each null lookup breaks to the throw after this block. The remaining views are then skipped,
    // so at most one missing id is reported.
    missingId: {
      id = R.id.imgCoverSez;
      ImageView imgCoverSez = ViewBindings.findChildViewById(rootView, id);
      if (imgCoverSez == null) {
        break missingId;
      }

      id = R.id.lblDescr;
      TextView lblDescr = ViewBindings.findChildViewById(rootView, id);
      if (lblDescr == null) {
        break missingId;
      }

      id = R.id.txtPop;
      TextView txtPop = ViewBindings.findChildViewById(rootView, id);
      if (txtPop == null) {
        break missingId;
      }

      id = R.id.txtPrice;
      TextView txtPrice = ViewBindings.findChildViewById(rootView, id);
      if (txtPrice == null) {
        break missingId;
      }

      id = R.id.txtScontistica;
      TextView txtScontistica = ViewBindings.findChildViewById(rootView, id);
      if (txtScontistica == null) {
        break missingId;
      }

      id = R.id.txtSezione;
      TextView txtSezione = ViewBindings.findChildViewById(rootView, id);
      if (txtSezione == null) {
        break missingId;
      }

      id = R.id.txtTitle;
      TextView txtTitle = ViewBindings.findChildViewById(rootView, id);
      if (txtTitle == null) {
        break missingId;
      }

      id = R.id.viewSelected;
      View viewSelected = ViewBindings.findChildViewById(rootView, id);
      if (viewSelected == null) {
        break missingId;
      }

      // The cast requires the root element to be a ConstraintLayout, otherwise a
      // ClassCastException is thrown here.
      return new PietanzeListLayoutBinding((ConstraintLayout) rootView, imgCoverSez, lblDescr,
          txtPop, txtPrice, txtScontistica, txtSezione, txtTitle, viewSelected);
    }
    // Example: if txtPrice is absent but imgCoverSez, lblDescr and txtPop exist, the message names
    // package:id/txtPrice.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
