/*
 * Stand-in for the uniffi bindings of the experiments library (a native library, not served):
 * parses experiments JSON, and picks an experiment's variant from a deterministic value in [0, 1)
 * by the variants' weights; salt values give that value by hashing "salt:experiment".
 */
package uniffi.experiments

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest

data class Variation(val name: String, val weight: Double)

data class Experiment(val name: String, val startDate: Long, val endDate: Long, val variants: List<Variation>)

data class ExperimentValue(val name: String, val value: String)

private fun parseExperiment(json: JSONObject): Experiment {
    val variants = json.optJSONArray("variants") ?: JSONArray()
    return Experiment(
        json.getString("name"), json.optLong("start_date"), json.optLong("end_date"),
        (0 until variants.length()).map { variants.getJSONObject(it).let { v -> Variation(v.getString("name"), v.getDouble("weight")) } }
    )
}

private fun toJson(experiment: Experiment) = JSONObject().put("name", experiment.name)
    .put("start_date", experiment.startDate).put("end_date", experiment.endDate)
    .put("variants", JSONArray(experiment.variants.map { JSONObject().put("name", it.name).put("weight", it.weight) }))

/** Checks and normalises a JSON array of experiments; throws on malformed input. */
fun getExperimentsFromJson(json: String): String = JSONArray(JSONArray(json).let { array ->
    (0 until array.length()).map { toJson(parseExperiment(array.getJSONObject(it))) }
}).toString()

private fun choose(experiment: Experiment, value: Double): Variation? {
    val total = experiment.variants.sumOf { it.weight }
    if (total <= 0 || value < 0 || value >= 1) return null
    var upTo = 0.0
    experiment.variants.forEach { variant ->
        upTo += variant.weight / total
        if (value < upTo) return variant
    }
    return experiment.variants.last()
}

/** The variant of one experiment (its JSON) for a deterministic value in [0, 1), or null. */
fun assignExperimentVariation(experimentJson: String, deterministicValue: Double): ExperimentValue? {
    val experiment = parseExperiment(JSONObject(experimentJson))
    return choose(experiment, deterministicValue)?.let { ExperimentValue(experiment.name, it.name) }
}

/** Each experiment's variant for each salt: the value is the hash of "salt:name" in [0, 1). */
fun getExperimentValues(experiments: List<Experiment>, saltValues: List<String>): List<ExperimentValue> =
    saltValues.flatMap { salt ->
        experiments.mapNotNull { experiment ->
            val digest = MessageDigest.getInstance("SHA-256").digest("$salt:${experiment.name}".toByteArray())
            val value = (digest.take(4).fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xff) }).toDouble() / 4294967296.0
            choose(experiment, value)?.let { ExperimentValue(experiment.name, it.name) }
        }
    }
