package app.state;

import android.os.Parcel;
import android.os.Parcelable;

import app.refresh.SavedState;

/** Rebuilds saved view states from a Parcel; kind 1 makes a SavedState. */
public final class StateParcelCreator implements Parcelable.Creator<SavedState> {
    public final int kind;

    public StateParcelCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public SavedState createFromParcel(Parcel in) {
        return new SavedState(in);
    }

    @Override
    public SavedState[] newArray(int size) {
        return new SavedState[size];
    }
}
