/*
 * Binds the fragment_stories_axon layout. inflate creates the view tree, and bind finds its ten
 * required child views by id and hands them, with the root, to the private constructor. The
 * resulting object exposes those views as final public fields. A lookup that returns null stops
 * the sequence and makes bind throw a NullPointerException naming that id, so a returned binding
 * never holds a null view.
 */
package com.lanbevo.citypizza.CityPizza.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lanbevo.citypizza.CityPizza.R;

public final class FragmentStoriesAxonBinding implements ViewBinding {
  /**
   * Private root of the layout. Callers reach it only through getRoot, for example to return it as
   * the fragment's view.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageView imgContentStory;

  @NonNull
  public final ImageView imgLanguage;

  @NonNull
  public final ImageView imgLogo;

  @NonNull
  public final ImageView imgUp;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView txtAction;

  @NonNull
  public final TextView txtGioca;

  @NonNull
  public final TextView txtNumStories;

  @NonNull
  public final TextView txtTocca;

  @NonNull
  public final View viewStart;

  private FragmentStoriesAxonBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageView imgContentStory, @NonNull ImageView imgLanguage,
      @NonNull ImageView imgLogo, @NonNull ImageView imgUp, @NonNull ProgressBar progressBar,
      @NonNull TextView txtAction, @NonNull TextView txtGioca, @NonNull TextView txtNumStories,
      @NonNull TextView txtTocca, @NonNull View viewStart) {
    this.rootView = rootView;
    this.imgContentStory = imgContentStory;
    this.imgLanguage = imgLanguage;
    this.imgLogo = imgLogo;
    this.imgUp = imgUp;
    this.progressBar = progressBar;
    this.txtAction = txtAction;
    this.txtGioca = txtGioca;
    this.txtNumStories = txtNumStories;
    this.txtTocca = txtTocca;
    this.viewStart = viewStart;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentStoriesAxonBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment, so the root's layout params are not derived from
    // any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStoriesAxonBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A parent, when given, is used only to build layout params for the root. Attachment is always
    // left to the check below.
    View root = inflater.inflate(R.layout.fragment_stories_axon, parent, false);
    // Passing true together with a null parent fails in addView with a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStoriesAxonBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // The lookups run in field order. The first null result jumps past the return to the throw at
    // the end.
    missingId: {
      id = R.id.imgContentStory;
      ImageView imgContentStory = ViewBindings.findChildViewById(rootView, id);
      if (imgContentStory == null) {
        break missingId;
      }

      id = R.id.imgLanguage;
      ImageView imgLanguage = ViewBindings.findChildViewById(rootView, id);
      if (imgLanguage == null) {
        break missingId;
      }

      id = R.id.imgLogo;
      ImageView imgLogo = ViewBindings.findChildViewById(rootView, id);
      if (imgLogo == null) {
        break missingId;
      }

      id = R.id.imgUp;
      ImageView imgUp = ViewBindings.findChildViewById(rootView, id);
      if (imgUp == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.txtAction;
      TextView txtAction = ViewBindings.findChildViewById(rootView, id);
      if (txtAction == null) {
        break missingId;
      }

      id = R.id.txtGioca;
      TextView txtGioca = ViewBindings.findChildViewById(rootView, id);
      if (txtGioca == null) {
        break missingId;
      }

      id = R.id.txtNumStories;
      TextView txtNumStories = ViewBindings.findChildViewById(rootView, id);
      if (txtNumStories == null) {
        break missingId;
      }

      id = R.id.txtTocca;
      TextView txtTocca = ViewBindings.findChildViewById(rootView, id);
      if (txtTocca == null) {
        break missingId;
      }

      id = R.id.viewStart;
      View viewStart = ViewBindings.findChildViewById(rootView, id);
      if (viewStart == null) {
        break missingId;
      }

      // Succeeds only if the layout's root is a ConstraintLayout. A different root type raises a
      // ClassCastException here.
      return new FragmentStoriesAxonBinding((ConstraintLayout) rootView, imgContentStory,
          imgLanguage, imgLogo, imgUp, progressBar, txtAction, txtGioca, txtNumStories, txtTocca,
          viewStart);
    }
    // Example: if imgContentStory and imgLanguage exist but imgLogo does not, the message names
    // package:id/imgLogo. imgUp through viewStart are never checked, so a second missing view is
    // not reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
