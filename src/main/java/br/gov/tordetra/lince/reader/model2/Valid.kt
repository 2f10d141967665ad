/*
 * Holds optional from and until dates that Gson reads from JSON and Android can pass between
 * components as a Parcelable.
 */
package br.gov.tordetra.lince.reader.model2

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Date
import kotlinx.android.parcel.Parcelize

/**
 * Either bound stays null when its JSON key is missing.
 */
@Parcelize
data class Valid(

        @SerializedName("from")
        @Expose
        @JvmField
        var from: Date? = null,

        @SerializedName("until")
        @Expose
        @JvmField
        var until: Date? = null

) : Parcelable
