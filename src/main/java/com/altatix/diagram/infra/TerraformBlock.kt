package com.altatix.diagram.infra

/**
 * One top-level block of a `.tf` file: its kind (`resource`, `data`, `module`, `variable`, …),
 * where it is written ([line] to [endLine], 1-based, header and closing brace included), what it
 * refers to, and a module's `source`.
 */
data class TerraformBlock(
    val kind: String,
    /** The resource or data type, or the provider's name; empty for the other kinds. */
    val type: String,
    /** The block's own name; empty for `locals`, `terraform` and `provider`. */
    val name: String,
    val file: String,
    val line: Int,
    val endLine: Int,
    val references: List<Reference>,
    val source: String? = null,
) {
    /** A reference in the block's body to [address], made under its top-level key [attribute]. */
    data class Reference(val address: String, val attribute: String)

    /** The block's Terraform address: `aws_s3_bucket.logs`, `data.aws_ami.ubuntu`, `module.vpc`, `var.region`. */
    val address: String
        get() = when (kind) {
            "resource" -> "$type.$name"
            "data" -> "data.$type.$name"
            "module" -> "module.$name"
            "variable" -> "var.$name"
            "provider" -> "provider.$type"
            "output" -> "output.$name"
            else -> kind
        }
}
