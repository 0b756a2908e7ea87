/*
 * Parcelable wrapper that passes an EVOAccount between Android components by its database id
 * alone. writeToParcel writes the id, and the Parcel constructor, reached through CREATOR, reads
 * it back and reloads the account through the current EVOActivity's DAO session, so that activity
 * must be available when unparcelling.
 */
package io.garvilin.android.parceable;

import android.os.Parcel;
import android.os.Parcelable;

import io.garvilin.android.EVOAccount;
import io.garvilin.android.EVOActivity;

public class ParceableAccount implements Parcelable {

	private EVOAccount mAccount;
	
	public static final Parcelable.Creator<ParceableAccount> CREATOR = new Parcelable.Creator<ParceableAccount>() {
        public ParceableAccount createFromParcel(Parcel parcel) {
            return new ParceableAccount(parcel);
        }

        public ParceableAccount[] newArray(int size) {
            return new ParceableAccount[size];
        }
    };

    public ParceableAccount(EVOAccount account) {
        mAccount = account;
    }

    public ParceableAccount(Parcel parcel) {
        // The single long read here must mirror the single writeLong in writeToParcel.
        Long id = parcel.readLong();
        mAccount = EVOActivity.getActivity().getDaoSession().getEVOAccountDao().load(id);
    }

    public EVOAccount getEVOAccount() {
        return mAccount;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        // mAccount must be non-null with an id when this is parcelled.
        parcel.writeLong(mAccount.getId());
    }
}
