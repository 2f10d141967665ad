/*
 * A width and height pair read from JSON. Each defaults to 0, so a missing key gives 0, while an
 * explicit JSON null gives null.
 */
package br.gov.tordetra.lince.reader.model2

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Ratio(
    @SerializedName("width")
    @Expose
    @JvmField
    var width: Int? = 0,
    @SerializedName("height")
    @Expose
    @JvmField
    var height: Int? = 0
) : Parcelable
