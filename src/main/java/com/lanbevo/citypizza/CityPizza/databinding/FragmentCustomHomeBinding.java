/*
 * Wraps one inflated fragment_custom_home layout and keeps direct references to its thirteen
 * required child views, so callers read fields instead of searching the tree. Both inflate methods
 * build the view tree and then call bind. bind looks up each child by id in a fixed order and
 * throws a NullPointerException naming the first id it cannot find. Otherwise it passes every
 * view, with the root, to the private constructor. Instances come only from bind, so each field is
 * non-null and stays fixed for the life of the binding.
 */
package com.lanbevo.citypizza.CityPizza.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanbevo.citypizza.CityPizza.R;

public final class FragmentCustomHomeBinding implements ViewBinding {
  /**
   * Root of the inflated tree. It is private and reached only through getRoot, which is how the
   * ViewBinding contract exposes it.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button bttStartPizza;

  @NonNull
  public final GridView imageGridView1;

  @NonNull
  public final ImageView imgBackground;

  @NonNull
  public final ImageView imgCredits;

  @NonNull
  public final ImageView imgEntra;

  @NonNull
  public final ImageView imgEntra2;

  @NonNull
  public final ImageView imgGluten;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final ImageView imgPizza;

  @NonNull
  public final TextView infoAgire;

  @NonNull
  public final ListView listAggregatore;

  @NonNull
  public final TextView txtAddress;

  @NonNull
  public final View viewSep;

  /**
   * Private so that only bind can create a binding, and only after every lookup has succeeded. The
   * constructor stores the references without checking them again.
   */
  private FragmentCustomHomeBinding(@NonNull ConstraintLayout rootView, @NonNull Button bttStartPizza,
      @NonNull GridView imageGridView1, @NonNull ImageView imgBackground,
      @NonNull ImageView imgCredits, @NonNull ImageView imgEntra, @NonNull ImageView imgEntra2,
      @NonNull ImageView imgGluten, @NonNull ImageView imgLogo, @NonNull ImageView imgPizza,
      @NonNull TextView infoAgire, @NonNull ListView listAggregatore, @NonNull TextView txtAddress,
      @NonNull View viewSep) {
    this.rootView = rootView;
    this.bttStartPizza = bttStartPizza;
    this.imageGridView1 = imageGridView1;
    this.imgBackground = imgBackground;
    this.imgCredits = imgCredits;
    this.imgEntra = imgEntra;
    this.imgEntra2 = imgEntra2;
    this.imgGluten = imgGluten;
    this.imgLogo = imgLogo;
    this.imgPizza = imgPizza;
    this.infoAgire = infoAgire;
    this.listAggregatore = listAggregatore;
    this.txtAddress = txtAddress;
    this.viewSep = viewSep;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCustomHomeBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent: the root gets no layout params from a parent and is not
    // attached anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCustomHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed even when attachment is not wanted, so that LayoutInflater can build
    // layout params for the root from it. attachToRoot stays false because attaching is done by
    // hand just below.
    View root = inflater.inflate(R.layout.fragment_custom_home, parent, false);
    // When attachToParent is true, parent must be non-null, otherwise addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCustomHomeBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // A failed lookup breaks out of this block to the throw that follows it and skips every later
    // lookup. The return inside the block is reached only when all thirteen views were found.
    missingId: {
      id = R.id.bttStartPizza;
      Button bttStartPizza = ViewBindings.findChildViewById(rootView, id);
      if (bttStartPizza == null) {
        break missingId;
      }

      id = R.id.imageGridView1;
      GridView imageGridView1 = ViewBindings.findChildViewById(rootView, id);
      if (imageGridView1 == null) {
        break missingId;
      }

      id = R.id.imgBackground;
      ImageView imgBackground = ViewBindings.findChildViewById(rootView, id);
      if (imgBackground == null) {
        break missingId;
      }

      id = R.id.imgCredits;
      ImageView imgCredits = ViewBindings.findChildViewById(rootView, id);
      if (imgCredits == null) {
        break missingId;
      }

      id = R.id.imgEntra;
      ImageView imgEntra = ViewBindings.findChildViewById(rootView, id);
      if (imgEntra == null) {
        break missingId;
      }

      id = R.id.imgEntra2;
      ImageView imgEntra2 = ViewBindings.findChildViewById(rootView, id);
      if (imgEntra2 == null) {
        break missingId;
      }

      id = R.id.imgGluten;
      ImageView imgGluten = ViewBindings.findChildViewById(rootView, id);
      if (imgGluten == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.imgPizza;
      ImageView imgPizza = ViewBindings.findChildViewById(rootView, id);
      if (imgPizza == null) {
        break missingId;
      }

      id = R.id.infoAgire;
      TextView infoAgire = ViewBindings.findChildViewById(rootView, id);
      if (infoAgire == null) {
        break missingId;
      }

      id = R.id.listAggregatore;
      ListView listAggregatore = ViewBindings.findChildViewById(rootView, id);
      if (listAggregatore == null) {
        break missingId;
      }

      id = R.id.txtAddress;
      TextView txtAddress = ViewBindings.findChildViewById(rootView, id);
      if (txtAddress == null) {
        break missingId;
      }

      id = R.id.viewSep;
      View viewSep = ViewBindings.findChildViewById(rootView, id);
      if (viewSep == null) {
        break missingId;
      }

      // The cast requires the layout's root element to be a ConstraintLayout. With any other root
      // type this line throws a ClassCastException, even though every child was found.
      return new FragmentCustomHomeBinding((ConstraintLayout) rootView, bttStartPizza,
          imageGridView1, imgBackground, imgCredits, imgEntra, imgEntra2, imgGluten, imgLogo,
          imgPizza, infoAgire, listAggregatore, txtAddress, viewSep);
    }
    // Example: if imgEntra is absent but the four views looked up before it exist, id still holds
    // R.id.imgEntra. The message then ends with its full resource name, in the form
    // package:id/imgEntra.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
