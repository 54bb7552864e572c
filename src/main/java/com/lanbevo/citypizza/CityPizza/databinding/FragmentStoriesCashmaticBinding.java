/*
 * Holds typed references to the root and the ten required child views of the
 * fragment_stories_cashmatic layout. Callers obtain an instance by inflating the layout through
 * inflate, or by passing an existing tree to bind. Both paths end in bind, which searches for each
 * child by id in declaration order. bind fails with a NullPointerException naming the first id it
 * cannot find, and otherwise passes every view to the private constructor, so each public field is
 * non-null once a binding exists.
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

public final class FragmentStoriesCashmaticBinding implements ViewBinding {
  /**
   * The inflated root. It is not public and is handed out through getRoot to meet the ViewBinding
   * interface.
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

  /**
   * Only bind calls this, after confirming that all ten views are present. The constructor itself
   * performs no checks.
   */
  private FragmentStoriesCashmaticBinding(@NonNull ConstraintLayout rootView,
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
  public static FragmentStoriesCashmaticBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for inflating without a parent: no layout params come from a container and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentStoriesCashmaticBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The third argument is always false, so LayoutInflater never attaches the root itself. A
    // non-null parent still supplies the layout params for the root.
    View root = inflater.inflate(R.layout.fragment_stories_cashmatic, parent, false);
    // Manual attachment. It needs a non-null parent whenever attachToParent is true, or addView
    // throws a NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentStoriesCashmaticBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported.
    int id;
    // Leaving this block early is the only way to reach the throw. Completing every lookup ends in
    // the return inside it.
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

      // Requires the root element of the layout to be a ConstraintLayout; otherwise the cast
      // throws a ClassCastException after all lookups have passed.
      return new FragmentStoriesCashmaticBinding((ConstraintLayout) rootView, imgContentStory,
          imgLanguage, imgLogo, imgUp, progressBar, txtAction, txtGioca, txtNumStories, txtTocca,
          viewStart);
    }
    // Example: if progressBar is missing while the four views before it resolve, id was last set
    // to R.id.progressBar. The exception text therefore ends with package:id/progressBar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
