package com.altatix.codereview.draft.write

import com.altatix.chatagent.ToolRegistry
import com.altatix.codereview.draft.DraftSettings
import com.altatix.codereview.draft.input.DraftInputs
import com.altatix.codereview.skill.ReviewSkill
import com.altatix.codereview.skill.SkillContext
import com.altatix.codereview.skill.tool.StaticFindingsTool
import com.altatix.staticanalysis.AnalysisRun

/**
 * What the write agent may use: the strictness's active skills, the tools they declare, and the
 * playbook of the skills whose tools are available. Built from the strictness and the collected input.
 */
internal class DraftToolkit(
    val skills: List<ReviewSkill>,
    val tools: ToolRegistry,
    val playbook: String,
) {
    companion object {
        fun of(settings: DraftSettings, inputs: DraftInputs, analysis: AnalysisRun): DraftToolkit {
            // Skills are only active when the strictness runs more than one round.
            val active =
                if (inputs.strictness.rounds > 1) {
                    settings.skills.active(
                        SkillContext(
                            strictness = inputs.strictness,
                            personas = inputs.personas,
                            lenses = inputs.lenses,
                            paths = inputs.files.keys.toList(),
                            analysis = settings.analysis.analyzers.isNotEmpty(),
                        ),
                    )
                } else {
                    emptyList()
                }
            val names = settings.skills.tools(active)
            val shared = settings.tools.filter { it.name in names }
            val static = StaticFindingsTool(analysis)
            val all = shared + listOfNotNull(static.takeIf { it.name in names })
            val registry = ToolRegistry(all)
            val playbook = settings.skills.playbook(active.filter { skill -> skill.tools.any { name -> registry.find(name) != null } })
            return DraftToolkit(active, registry, playbook)
        }
    }
}
