/*
 * Models a document template that is read from JSON with Gson and passed between Android
 * components as a Parcelable. Besides the JSON fields, it carries three client-side texts that the
 * init block sets from name alone. Gson fills a new instance only after it is constructed, so the
 * attached adapter factory copies each object it reads, which reruns init once name is set.
 * Writing to JSON goes through unchanged.
 */
package br.gov.tordetra.lince.reader.model2

import android.os.Parcelable
import com.google.gson.Gson
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.annotations.Expose
import com.google.gson.annotations.JsonAdapter
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import java.util.Date
import kotlinx.android.parcel.Parcelize

@Parcelize
@JsonAdapter(Template.ReadAdapterFactory::class)
data class Template @JvmOverloads constructor(
        @SerializedName("id")
        @Expose
        @JvmField
        var id: Long? = null,

        @SerializedName("name")
        @Expose
        @JvmField
        var name: String? = null,

        @SerializedName("owner")
        @Expose
        @JvmField
        var owner: Owner? = null,

        @SerializedName("image")
        @Expose
        @JvmField
        var image: Image? = null,

        @SerializedName("fields")
        @Expose
        @JvmField
        var fields: List<FormField>? = null,

        @SerializedName("certificate_group")
        @Expose
        @JvmField
        var certificateGroup: CertificateGroup? = null,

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

        @SerializedName("sandbox")
        @Expose
        @JvmField
        var sandbox: Boolean? = null,

        //Campos de cliente do app
        @Expose(serialize = false, deserialize = false)
        @JvmField
        var description: String? = null,
        @Expose(serialize = false, deserialize = false)
        @JvmField
        var externalLink: String? = null,
        @Expose(serialize = false, deserialize = false)
        @JvmField
        var externalLinkDescription: String? = null

) : Parcelable {

        // Runs on every construction, including through copy(), and always overwrites description,
        // externalLink and externalLinkDescription. Any values passed for those three in the
        // constructor therefore never survive, and a null name takes the else branch.
        init {
                // Matching is exact and case-sensitive, and two of the branches each accept a pair
                // of names. For example, "CNH" selects its own branch, while "cnh" or "CNH " with
                // a trailing space falls through to the default texts.
                when (name) {
                        "CRLV Digital", "CRLV Digital HOM" -> {
                                // trimMargin removes each following line's leading whitespace up
                                // to and including its '|', so the result is two paragraphs
                                // separated by one empty line.
                                description = """Documento Digital do Veículo (CRLV Digital) tem a mesma validade da versão em papel.
                        |
                        |Por enquanto, disponível apenas em alguns Estados. Até o início de 2019 estará disponível para todo o Brasil.""".trimMargin()
                                externalLink = "https://servicos.tordetra.gov.br/carteira-digital/"
                                externalLinkDescription = "Conheça a Carteira Digital"
                        }
                        "CNH" -> {
                                description = """Todas as Carteiras Nacionais de Habilitação (CNH) emitidas desde maio de 2017 possuem o QR Code Vio.
                                |
                                |Está disponível também a versão digital. Para usá-la instale o aplicativo Carteira Digital de Trânsito disponível gratuitamente nas lojas.""".trimMargin()
                                externalLink = "https://servicos.tordetra.gov.br/carteira-digital/"
                                externalLinkDescription = "Conheça a Carteira Digital"
                        }
                        "DNI" -> {
                                description = """O Documento Nacional de Identidade (DNI) tem fé pública com validade em todo o território nacional.
                        |
                        |A partir do segundo semestre de 2018, a emissão do DNI poderá ser solicitada por qualquer cidadão.""".trimMargin()
                                externalLink = "https://valbetra.gov.br/"
                                externalLinkDescription = "Conheça o DNI"
                        }
                        "Placa Veicular", "PLACA-VEICULAR-HOM" -> {
                                description = """Esta placa faz parte de um banco de dados conjunto entre os países do bloco Mercosul.
                        |
                        |O código seguro da placa é destinado às autoridades de controle para uso durante a fiscalização dos veículos.""".trimMargin()
                                externalLink = "https://servicos.tordetra.gov.br/vio/"
                                externalLinkDescription = "Acesse o portal do Vio"
                        }
                        else -> {
                                description = """O Vio faz a leitura do QR Code de um documento e extrai as informações autênticas nele contidas.
                        |
                        |É possível a verificar a integridade do documento comparando-o com as informações apresentadas pelo Vio.""".trimMargin()
                                externalLink = "https://servicos.tordetra.gov.br/vio/"
                                externalLinkDescription = "Acesse o portal do Vio"
                        }
                }
        }

        // Gson sets the fields only after the init block has run: copy() runs it again with the name read
        class ReadAdapterFactory : TypeAdapterFactory {
                override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T> {
                        // getDelegateAdapter skips this factory and returns the adapter Gson would
                        // otherwise use. Asking for the same type's adapter here through the
                        // normal lookup would return this factory's adapter again and recurse.
                        val delegate = gson.getDelegateAdapter(this, type)
                        return object : TypeAdapter<T>() {
                                // Writing needs no adjustment, so the delegate serializes the
                                // value as it stands.
                                override fun write(out: JsonWriter, value: T) = delegate.write(out, value)

                                // A JSON null reads as null, and the safe call then skips copy().
                                // Otherwise copy() builds a new instance through the constructor,
                                // so init sees the parsed name. For example, a parsed "DNI"
                                // replaces the default texts that were set while name was still
                                // null. The cast back to T is unchecked.
                                @Suppress("UNCHECKED_CAST")
                                override fun read(reader: JsonReader) = (delegate.read(reader) as Template?)?.copy() as T
                        }
                }
        }

}
