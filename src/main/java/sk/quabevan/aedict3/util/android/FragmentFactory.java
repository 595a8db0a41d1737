/*
 * Wraps a fragment class, an optional argument Bundle and an optional tag so a fragment can be
 * described now and instantiated later, and so the description itself can travel inside a Parcel
 * or Bundle. CREATOR rebuilds an instance from the exact field order that writeToParcel emits, and
 * newFragment turns the description into a live fragment.
 */
package sk.quabevan.aedict3.util.android;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.Fragment;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import sk.quabevan.aedict.util.Check;

public class FragmentFactory<T extends Fragment> implements Parcelable {
  public static final Creator<FragmentFactory<? extends Fragment>> CREATOR = new Creator<FragmentFactory<? extends Fragment>>() {
    @Override
    public FragmentFactory<? extends Fragment> createFromParcel(@NotNull final Parcel in) {
      final Class<? extends Fragment> fragmentClass;
      try {
        // The class name is read first, matching writeToParcel; an unknown class or a non-Fragment
        // class is rethrown unchecked, so unparcelling fails loudly.
        fragmentClass = Class.forName(in.readString()).asSubclass(Fragment.class);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      // The tag was written with writeValue, so a null tag survives the round trip.
      final String tag = (String)in.readValue(null);
      final Bundle arguments = in.readBundle();
      return create(fragmentClass, arguments, tag);
    }

    @Override
    public FragmentFactory<? extends Fragment>[] newArray(final int size) {
      return new FragmentFactory[size];
    }
  };

  @NotNull
  public final Class<T> fragmentClass;
  @Nullable
  private final Bundle arguments;
  @Nullable
  public final String tag;

  public FragmentFactory(@NotNull final Class<T> fragmentClass, @Nullable final Bundle arguments, @Nullable final String tag) {
    this.fragmentClass = Check.requireNotNull(fragmentClass);
    this.arguments = arguments;
    this.tag = tag;
  }

  public static <T extends Fragment> FragmentFactory<T> create(@NotNull final Class<T> fragmentClass, @Nullable final Bundle arguments, @Nullable final String tag) {
    return new FragmentFactory<>(fragmentClass, arguments, tag);
  }

  @NotNull
  public T newFragment(@NotNull final Activity activity) {
    // Fragment.instantiate builds the fragment reflectively by class name and attaches the
    // arguments; the cast re-checks the type against T.
    return fragmentClass.cast(Fragment.instantiate(activity, fragmentClass.getName(), arguments));
  }

  public int describeContents() {
    return 0;
  }

  @NotNull
  @Override
  public String toString() {
    return fragmentClass.getName() + "[" + arguments + ", tag='" + tag + "']";
  }

  /**
   * Field order here (name, tag, arguments) must stay in step with createFromParcel.
   */
  public void writeToParcel(@NotNull final Parcel dest, final int flags) {
    dest.writeString(fragmentClass.getName());
    dest.writeValue(tag);
    dest.writeBundle(arguments);
  }
}
