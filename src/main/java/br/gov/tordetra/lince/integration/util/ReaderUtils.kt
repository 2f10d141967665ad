/*
 * Builds fixed, in-memory reader configuration: one certificate and two form templates, all
 * hard-coded rather than loaded. The certificate and both templates carry the same
 * CertificateGroup id, which is what ties the templates to that certificate's public key. Each
 * factory method builds a fresh list on every call and shares no state with the other, so they can
 * be called in any order.
 */
package br.gov.tordetra.lince.integration.util

import android.annotation.SuppressLint
import android.util.Base64
import br.gov.tordetra.lince.reader.model2.Certificate
import br.gov.tordetra.lince.reader.model2.CertificateGroup
import br.gov.tordetra.lince.reader.model2.FormField
import br.gov.tordetra.lince.reader.model2.Image
import br.gov.tordetra.lince.reader.model2.Owner
import br.gov.tordetra.lince.reader.model2.Ratio
import br.gov.tordetra.lince.reader.model2.Template
import br.gov.tordetra.lince.reader.model2.Valid
import java.text.SimpleDateFormat
import java.util.TimeZone

object ReaderUtils {

    /**
     * Returns a one-element list. The lint suppression silences the warning that SimpleDateFormat
     * is built without an explicit Locale.
     */
    @SuppressLint("SimpleDateFormat")
    @JvmStatic
    fun createDniCertificates(): List<Certificate> {

        // A new formatter is built on each call because SimpleDateFormat keeps mutable parse state
        // and is not thread-safe. The Etc zone has a fixed offset with no daylight-saving rules,
        // so each literal below parses to the same instant whatever the device's default zone is.
        // parse throws ParseException if a literal stops matching the pattern.
        val dateFormatter = SimpleDateFormat("dd/MM/yyyy HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("Etc/GMT-3") }

        // The key is Base64-decoded and then read as ISO-8859-1, which maps each byte 0-255 to
        // exactly one char. The String therefore holds the decoded bytes one-to-one, and encoding
        // it back with the same charset restores them. The validity window is bounded at both
        // ends, and revokedAt is null.
        return listOf(
                Certificate(
                        id = "e4081d9a-a179-4458-b4b3-1503f857b8a3",
                        group = CertificateGroup(id = "bb7a9a25-ffc6-47c2-8c06-7eb45bd140bb"),
                        publicKey = String(Base64.decode("TUlJQklqQU5CZ2txaGtpRzl3MEJBUUVGQUFPQ0FROEFNSUlCQ2dLQ0FRRUFudnZRSWZCUWUyODcrc2FUWC9qS1V5dmNiUGZyM3IvVHNtcTQxOG5ZNkU4YWlsWW5YSDJqK0ZSZWZmVWR2UmRpazRoWWtrNUFML1lWU2hYS2RjZ3YwVm11amxhdUZpLzJmc0FZY3dSTE1pRzFCRGR3NUxSa2dBUC9SN3U2V01MZW13VDc0Q0FOUFJLSG5LdmprazFrVHdFOFk2MVJoNWtXRXpubk8xczkyS2pWeGFScUg3VUJhR0ZvZkVhNW1oZDMxQ2VKOTZ4VjhwOHZkSnNJUEFKUTVTSFgxWGxtY3VVY1IrY0EyUTd3dG1LZ3ZRZ0pxbko1bG1LWERzSmZSQUtVZDlrZjhsVm1NZmxCRTUrVmlDTjZwMlJlYXc0ZzVqM3FOOVlJblBzUllHZWd6dFo0eXJMcVhuQzdZb3JLNlB5QStaQzl0bUFtNlVlN2cvMEdSdnN6aXdJREFRQUI=",
                                Base64.DEFAULT), Charsets.ISO_8859_1),
                        valid = Valid(from = dateFormatter.parse("14/01/2018 21:00:00"), until = dateFormatter.parse("14/01/2023 21:00:00")),
                        createdAt = dateFormatter.parse("16/01/2018 10:51:55"),
                        updatedAt = dateFormatter.parse("16/01/2018 10:51:55"),
                        revokedAt = null)
        )

    }

    /**
     * Returns two templates, ids 8 and 9, in that order, inside a mutable ArrayList exposed as
     * List.
     */
    @SuppressLint("SimpleDateFormat")
    @JvmStatic
    fun createDniTemplates(): List<Template> {

        // Same formatter setup as in createDniCertificates, rebuilt here so neither method depends
        // on the other.
        val dateFormatter = SimpleDateFormat("dd/MM/yyyy HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("Etc/GMT-3") }

        val templates = ArrayList<Template>()

        // Template 8 lists 13 fields, all with hidden = false. arrayListOf keeps them in the order
        // written.
        templates.add(Template(
                id = 8,
                description = "DNI",
                owner = Owner(name = "TSE"),
                image = Image(ratio = Ratio(3, 4)),
                fields = arrayListOf(
                        FormField(id = "numero_icn", label = "Número do ICN", hidden = false),
                        FormField(id = "nome", label = "Nome", hidden = false),
                        FormField(id = "matricula_nascimento", label = "Matrícula do Nascimento", hidden = false),
                        FormField(id = "data_nascimento", label = "Data de Nascimento", hidden = false),
                        FormField(id = "filiacao_1", label = "Filiação 1", hidden = false),
                        FormField(id = "filiacao_2", label = "Filiação 2", hidden = false),
                        FormField(id = "naturalidade", label = "Naturalidade", hidden = false),
                        FormField(id = "cpf", label = "CPF", hidden = false),
                        FormField(id = "titulo_eleitor", label = "Título de Eleitor", hidden = false),
                        FormField(id = "orgao_expedidor", label = "Órgão Expedidor", hidden = false),
                        FormField(id = "data_expedicao", label = "Data de Expedição", hidden = false),
                        FormField(id = "situacao_registro", label = "Situação do Registro", hidden = false),
                        FormField(id = "data_ultima_atualizacao", label = "Data da Última Atualização", hidden = false)
                ),
                certificateGroup = CertificateGroup(id = "bb7a9a25-ffc6-47c2-8c06-7eb45bd140bb"),
                valid = Valid(from = dateFormatter.parse("16/01/2018 10:54:22"), until = null),
                createdAt = dateFormatter.parse("16/01/2018 10:54:22"),
                updatedAt = dateFormatter.parse("16/01/2018 10:54:22")
        ))

        // Template 9 matches template 8 except that it inserts a uf field after naturalidade,
        // giving 14 fields, and it has its own timestamps. In both templates valid.until is null,
        // while the certificate sets until.
        templates.add(Template(
                id = 9,
                description = "DNI",
                owner = Owner(name = "TSE"),
                image = Image(ratio = Ratio(3, 4)),
                fields = arrayListOf(
                        FormField(id = "numero_icn", label = "Número do ICN", hidden = false),
                        FormField(id = "nome", label = "Nome", hidden = false),
                        FormField(id = "matricula_nascimento", label = "Matrícula do Nascimento", hidden = false),
                        FormField(id = "data_nascimento", label = "Data de Nascimento", hidden = false),
                        FormField(id = "filiacao_1", label = "Filiação 1", hidden = false),
                        FormField(id = "filiacao_2", label = "Filiação 2", hidden = false),
                        FormField(id = "naturalidade", label = "Naturalidade", hidden = false),
                        FormField(id = "uf", label = "UF", hidden = false),
                        FormField(id = "cpf", label = "CPF", hidden = false),
                        FormField(id = "titulo_eleitor", label = "Título de Eleitor", hidden = false),
                        FormField(id = "orgao_expedidor", label = "Órgão Expedidor", hidden = false),
                        FormField(id = "data_expedicao", label = "Data de Expedição", hidden = false),
                        FormField(id = "situacao_registro", label = "Situação do Registro", hidden = false),
                        FormField(id = "data_ultima_atualizacao", label = "Data da Última Atualização", hidden = false)
                ),
                certificateGroup = CertificateGroup(id = "bb7a9a25-ffc6-47c2-8c06-7eb45bd140bb"),
                valid = Valid(from = dateFormatter.parse("08/02/2018 12:49:40"), until = null),
                createdAt = dateFormatter.parse("08/02/2018 12:49:40"),
                updatedAt = dateFormatter.parse("08/02/2018 12:49:40")
        ))

        // Callers get this ArrayList itself, but since it is new per call, mutating it affects no
        // other caller.
        return templates
    }
}
