/*
 * Identifies a certificate group by its id alone, so groups can be sorted, compared and used as
 * map or set keys.
 */
package br.gov.tordetra.lince.reader.model2

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kotlin.jvm.JvmField
import kotlinx.android.parcel.Parcelize

@Parcelize
data class CertificateGroup(
    @SerializedName("id")
    @Expose
    @JvmField
    var id: String? = null
) : Parcelable, Comparable<CertificateGroup> {
    /**
     * Sorting delegates to compareById, so a null id sorts first and two null ids are equal.
     */
    override fun compareTo(other: CertificateGroup) = compareById(other)

    // Null ids sort before any non-null id
    fun compareById(other: CertificateGroup) = if (id != null) {
        if (other.id == null) {
            // A non-null id sorts after a null one, so "a" against null gives 1.
            1
        } else id!!.compareTo(other.id!!)
    } else {
        if (other.id == null) {
            0
        } else -1
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as CertificateGroup
        // Equality uses only id, which matches hashCode below: two groups with id "x" are equal
        // and share a hash.
        return if (id != null) id == other.id else other.id == null
    }

    override fun hashCode() = if (id != null) id!!.hashCode() else 0
}
