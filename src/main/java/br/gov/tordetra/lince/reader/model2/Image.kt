/*
 * Image data read from JSON, carrying only an optional ratio, and passable between Android
 * components.
 */
package br.gov.tordetra.lince.reader.model2

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Image(
    @SerializedName("ratio")
    @Expose
    @JvmField
    var ratio: Ratio? = null
) : Parcelable
