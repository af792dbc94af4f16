/*
 * Carries the pull-to-refresh enabled flag through view state saving, next to the superclass
 * state. writeToParcel writes the flag as one byte after the parent data, and the Parcel
 * constructor reads them back in that same order, so any nonzero byte becomes true.
 */
package app.refresh;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import app.state.StateParcelCreator;

/** onSaveInstanceState uchun SwipeRefreshLayout holati qutisi. */
public final class SavedState extends View.BaseSavedState {
    public static final Parcelable.Creator<SavedState> CREATOR = new StateParcelCreator(1);
    public final boolean pullEnabled;

    public SavedState(Parcelable superState, boolean pullEnabled) {
        super(superState);
        this.pullEnabled = pullEnabled;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeByte(this.pullEnabled ? (byte) 1 : (byte) 0);
    }

    public SavedState(Parcel in) {
        super(in);
        this.pullEnabled = in.readByte() != 0;
    }
}
