/*
 * Holds one form field's name, label and hidden flag, mapped from JSON keys by Gson, and passable
 * between Android components as a Parcelable.
 */
package br.gov.tordetra.lince.reader.model2

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField
import kotlinx.android.parcel.Parcelize

/**
 * Parcelize builds the parcel code from these constructor properties; each defaults to null, so an
 * absent key stays null and hidden needs a null check.
 */
@Parcelize
data class FormField(
    @SerializedName("name")
    @Expose
    @JvmField
    var id: String? = null,
    @SerializedName("label")
    @Expose
    @JvmField
    var label: String? = null,
    @SerializedName("hidden")
    @Expose
    @JvmField
    var hidden: Boolean? = null
) : Parcelable
