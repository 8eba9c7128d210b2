/*
 * Makes a news item, with its id, title, link, creation time, URL and content, Parcelable so it
 * can pass between Android components. writeToParcel writes the fields in a fixed order, and the
 * Parcel constructor reads them back in that same order. Because of this, the two must always
 * change together.
 */
package dratabex.fr.ad.api.model

import android.os.Parcel
import android.os.Parcelable

class News() : Parcelable {
    var id: Int = 0
    var title: String = ""
    var link = ""
    var created_at = ""
    var url = ""
    var content = ""

    constructor(parcel: Parcel) : this() {
        id = parcel.readInt()
        title = parcel.readString()
        link = parcel.readString()
        created_at = parcel.readString()
        url = parcel.readString()
        content = parcel.readString()
    }

    /**
     * A null destination writes nothing.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        if (dest != null) {
            dest.writeInt(id)
            dest.writeString(title)
            dest.writeString(link)
            dest.writeString(created_at)
            dest.writeString(url)
            dest.writeString(content)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<News> {
        override fun createFromParcel(parcel: Parcel): News {
            return News(parcel)
        }

        override fun newArray(size: Int): Array<News?> {
            return arrayOfNulls(size)
        }
    }

}
