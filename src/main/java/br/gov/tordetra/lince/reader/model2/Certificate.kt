/*
 * Holds one certificate record read from JSON and passed between Android components. Gson fills
 * each field from the snake_case key named in its annotation, and every field defaults to null, so
 * a missing key leaves that field null. The Parcelable implementation is generated from the
 * constructor properties.
 */
package br.gov.tordetra.lince.reader.model2

import android.os.Parcelable
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import java.util.Date
import kotlin.jvm.JvmField
import kotlinx.android.parcel.Parcelize

@Parcelize
data class Certificate(
    @SerializedName("id")
    @Expose
    @JvmField
    var id: String? = null,
    @SerializedName("group")
    @Expose
    @JvmField
    var group: CertificateGroup? = null,
    @SerializedName("public_key")
    @Expose
    @JvmField
    var publicKey: String? = null,
    @SerializedName("valid")
    @Expose
    @JvmField
    var valid: Valid? = null,
    @SerializedName("created_at")
    @Expose
    @JvmField
    var createdAt: Date? = null,
    @SerializedName("updated_at")
    @Expose
    @JvmField
    var updatedAt: Date? = null,
    @SerializedName("revoked_at")
    @Expose
    @JvmField
    var revokedAt: Date? = null
): Parcelable
