package com.altatix.diagram.infra

import com.altatix.client.response.InfraDiagram
import com.altatix.client.response.InfraEdge
import com.altatix.client.response.InfraGroup
import com.altatix.client.response.InfraNode

/**
 * The infrastructure of one revision: [modules] maps each folder (`""` for the top) to the blocks
 * of its `.tf` files. A root's diagram holds its resources, data sources and modules, with the
 * resources of each module it calls from a local folder drawn inside that module. Node ids are
 * Terraform addresses (`aws_s3_bucket.logs`, `module.vpc.aws_subnet.private`), the same in every
 * revision.
 */
class InfraGraph(val modules: Map<String, List<TerraformBlock>>) {

    /** Folder to the folders whose module blocks call it from a local source. */
    private val callers: Map<String, List<String>> =
        modules.flatMap { (folder, blocks) ->
            blocks.mapNotNull { block -> local(folder, block)?.let { it to folder } }
        }.groupBy({ it.first }, { it.second })

    /** The diagram of the root module in folder [root]; null when the folder has no block. */
    fun build(root: String): InfraDiagram? {
        if (modules[root].isNullOrEmpty()) return null
        val groups = mutableListOf<InfraGroup>()
        val nodes = mutableListOf<InfraNode>()
        val edges = mutableListOf<InfraEdge>()
        draw(root, "", null, setOf(root), groups, nodes, edges)
        return InfraDiagram(groups.distinct(), nodes, edges.distinct())
    }

    /** The root module a file at [path] belongs to: its folder, or the root that calls that folder as a module; null when none. */
    fun rootFor(path: String): String? = root(path.substringBeforeLast('/', ""), emptySet())

    private fun root(folder: String, seen: Set<String>): String? {
        val up = callers[folder].orEmpty().filter { it !in seen }
        if (up.isNotEmpty()) return root(up.first(), seen + folder)
        return folder.takeIf { !modules[it].isNullOrEmpty() }
    }

    /** Draws the blocks of [folder] under the address [prefix], in [module]'s group, then the local modules it calls. */
    private fun draw(
        folder: String,
        prefix: String,
        module: String?,
        seen: Set<String>,
        groups: MutableList<InfraGroup>,
        nodes: MutableList<InfraNode>,
        edges: MutableList<InfraEdge>,
    ) {
        val blocks = modules[folder].orEmpty().filter { it.kind in DRAWN }
        val byAddress = blocks.associateBy { it.address }
        val vpcs = vpcs(blocks, byAddress)
        vpcs.values.distinct().forEach { vpc -> groups += InfraGroup(prefix + vpc, "VPC ${byAddress.getValue(vpc).name}") }
        for (block in blocks) {
            val id = prefix + block.address
            nodes += InfraNode(
                id = id,
                name = block.name,
                type = if (block.kind == "module") "module" else block.type,
                service = if (block.kind == "module") "Module" else service(block.type),
                group = vpcs[block.address]?.let { prefix + it } ?: module,
                file = block.file,
                line = block.line,
                endLine = block.endLine,
            )
            // Variables and locals are not drawn, so a reference through one draws no edge
            block.references
                .filter { it.address in byAddress && it.address != block.address }
                .forEach { edges += InfraEdge(id, prefix + it.address, it.attribute) }
            val child = local(folder, block) ?: continue
            if (child in seen) continue
            groups += InfraGroup(id, "module ${block.name}")
            draw(child, "$id.", id, seen + child, groups, nodes, edges)
        }
    }

    /** Each block that sits in a VPC, to that VPC's address: by `vpc_id`, or through the subnet it names. */
    private fun vpcs(blocks: List<TerraformBlock>, byAddress: Map<String, TerraformBlock>): Map<String, String> {
        fun named(block: TerraformBlock, keys: Set<String>, type: String) =
            block.references.firstOrNull { it.attribute in keys && byAddress[it.address]?.type == type }?.address
        val direct = blocks.mapNotNull { b -> named(b, setOf("vpc_id"), "aws_vpc")?.let { b.address to it } }.toMap()
        val viaSubnet = blocks.mapNotNull { b ->
            named(b, setOf("subnet_id", "subnet_ids"), "aws_subnet")?.let(direct::get)?.let { b.address to it }
        }.toMap()
        return viaSubnet + direct
    }

    /** The folder a module [block] of [folder] calls, when its source is a local path. */
    private fun local(folder: String, block: TerraformBlock): String? {
        val source = block.source?.takeIf { block.kind == "module" && (it.startsWith("./") || it.startsWith("../")) } ?: return null
        val parts = ArrayDeque(folder.split('/').filter(String::isNotEmpty))
        for (part in source.split('/')) {
            when (part) {
                "", "." -> Unit
                ".." -> parts.removeLastOrNull() ?: return null
                else -> parts.addLast(part)
            }
        }
        return parts.joinToString("/")
    }

    private companion object {
        /** The kinds of block drawn as nodes. */
        val DRAWN = setOf("resource", "data", "module")

        /** Resource type prefixes to the service they belong to, longest first. */
        val SERVICES = listOf(
            "aws_lambda" to "Lambda", "aws_s3" to "S3", "aws_dynamodb" to "DynamoDB", "aws_sqs" to "SQS",
            "aws_sns" to "SNS", "aws_iam" to "IAM", "aws_instance" to "EC2", "aws_db" to "RDS", "aws_rds" to "RDS",
            "aws_ecs" to "ECS", "aws_eks" to "EKS", "aws_apigatewayv2" to "API Gateway", "aws_api_gateway" to "API Gateway",
            "aws_cloudwatch" to "CloudWatch", "aws_lb" to "ELB", "aws_alb" to "ELB", "aws_cloudfront" to "CloudFront",
            "aws_route53" to "Route 53", "aws_kms" to "KMS", "aws_vpc" to "VPC", "aws_subnet" to "VPC",
            "aws_security_group" to "VPC", "aws_internet_gateway" to "VPC", "aws_nat_gateway" to "VPC",
            "google_storage" to "Cloud Storage", "google_compute" to "Compute Engine", "google_sql" to "Cloud SQL",
            "azurerm_storage" to "Storage", "azurerm_linux_virtual_machine" to "Virtual Machines",
        ).sortedByDescending { it.first.length }

        fun service(type: String): String =
            SERVICES.firstOrNull { (prefix, _) -> type == prefix || type.startsWith(prefix + "_") }?.second.orEmpty()
    }
}
