/*
 * Exposes the uniffi experiments bindings to JavaScript as a React Native module. Each
 * @ReactMethod takes a Promise. JS arrays and maps are copied into the internal Experiment and
 * Variation records and handed to the bindings, and the results return as maps of name and value.
 * Any exception from conversion or from the bindings is caught and becomes a rejection with a
 * method-specific code. The module keeps no state between calls.
 */
package com.minolio.ecommerce.experiments

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableArray
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.module.annotations.ReactModule

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import uniffi.experiments.Experiment as RustExperiment
import uniffi.experiments.Variation as RustVariation
import uniffi.experiments.assignExperimentVariation
import uniffi.experiments.getExperimentValues
import uniffi.experiments.getExperimentsFromJson

@ReactModule(name = ExperimentsModule.NAME)
class ExperimentsModule(reactContext: ReactApplicationContext) : 
    ReactContextBaseJavaModule(reactContext) {

    /**
     * JS finds the module under this name.
     */
    override fun getName() = NAME

    @ReactMethod
    fun parseExperimentsFromJson(experimentsJsonStr: String, promise: Promise) {
        try {
            // The JSON string from the bindings is resolved unchanged, so callers parse it
            // themselves.
            val result = getExperimentsFromJsonRust(experimentsJsonStr)
            promise.resolve(result)
        } catch (e: Exception) {
            promise.reject("PARSE_EXPERIMENTS_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun calculateExperimentValues(
        experiments: ReadableArray,
        saltValues: ReadableArray,
        promise: Promise
    ) {
        try {
            val experimentsList = readableArrayToExperimentList(experiments)
            val saltValuesList = readableArrayToStringList(saltValues)
            // Each returned ExperimentData becomes one name/value map, in the order the bindings
            // return them.
            val result = getExperimentValuesFromRust(experimentsList, saltValuesList)
            promise.resolve(experimentDataListToWritableArray(result))
        } catch (e: Exception) {
            promise.reject("EXPERIMENT_VALUES_ERROR", e.message, e)
        }
    }

    @ReactMethod
    fun assignVariationToExperiment(
        experimentJson: String,
        deterministicValue: Double,
        promise: Promise
    ) {
        try {
            val result = assignExperimentVariationFromRust(experimentJson, deterministicValue)
            // When no variation is assigned, the promise resolves with null instead of rejecting,
            // so callers must check for it.
            if (result != null) {
                val writableMap = Arguments.createMap().apply {
                    putString("name", result.name)
                    putString("value", result.value)
                }
                promise.resolve(writableMap)
            } else {
                promise.resolve(null)
            }
        } catch (e: Exception) {
            promise.reject("ASSIGN_VARIATION_ERROR", e.message, e)
        }
    }

    private fun readableArrayToStringList(readableArray: ReadableArray): List<String> {
        val list = mutableListOf<String>()
        for (i in 0 until readableArray.size()) {
            list.add(readableArray.getString(i))
        }
        return list
    }

    private fun readableArrayToExperimentList(readableArray: ReadableArray): List<Experiment> {
        val list = mutableListOf<Experiment>()
        for (i in 0 until readableArray.size()) {
            val map = readableArray.getMap(i)
            
            // A numeric start_date is truncated, so 1.9 becomes 1. A string goes through
            // parseISODateToTimestamp. A missing key or any other type yields 0.
            val startDate = when {
                map.hasKey("start_date") && map.getType("start_date") == ReadableType.Number -> 
                    map.getDouble("start_date").toLong()
                map.hasKey("start_date") && map.getType("start_date") == ReadableType.String -> 
                    parseISODateToTimestamp(map.getString("start_date") ?: "")
                else -> 0L
            }
            
            // Follows the same rules as start_date, so an absent or unparsable end_date also
            // becomes 0.
            val endDate = when {
                map.hasKey("end_date") && map.getType("end_date") == ReadableType.Number -> 
                    map.getDouble("end_date").toLong()
                map.hasKey("end_date") && map.getType("end_date") == ReadableType.String -> 
                    parseISODateToTimestamp(map.getString("end_date") ?: "")
                else -> 0L
            }

            val variantsArray = map.getArray("variants")
            val variants = mutableListOf<Variation>()
            // Without a variants array, the experiment is still added with an empty variant list.
            if (variantsArray != null) {
                for (j in 0 until variantsArray.size()) {
                    val variantMap = variantsArray.getMap(j)
                    val variation = Variation(
                        name = variantMap.getString("name") ?: "",
                        weight = variantMap.getDouble("weight")
                    )
                    variants.add(variation)
                }
            }
            
            val experiment = Experiment(
                name = map.getString("name") ?: "",
                startDate = startDate,
                endDate = endDate,
                variants = variants
            )
            list.add(experiment)
        }
        return list
    }

    private fun experimentDataListToWritableArray(experimentDataList: List<ExperimentData>): WritableArray {
        val writableArray = Arguments.createArray()
        for (experimentData in experimentDataList) {
            val writableMap = Arguments.createMap().apply {
                putString("name", experimentData.name)
                putString("value", experimentData.value)
            }
            writableArray.pushMap(writableMap)
        }
        return writableArray
    }

    private fun getExperimentsFromJsonRust(experimentsJsonStr: String): String {
        return getExperimentsFromJson(experimentsJsonStr)
    }

    /**
     * Copies every experiment and variation field one for one into the binding types, then maps
     * the results back into ExperimentData, keeping their order.
     */
    private fun getExperimentValuesFromRust(
        experimentsList: List<Experiment>,
        saltValuesList: List<String>
    ): List<ExperimentData> {
        // Convert our experiments to the Rust format
        val rustExperiments = experimentsList.map { exp ->
            RustExperiment(
                name = exp.name,
                startDate = exp.startDate,
                endDate = exp.endDate,
                variants = exp.variants.map { variant ->
                    RustVariation(
                        name = variant.name,
                        weight = variant.weight
                    )
                }
            )
        }
        
        // Salt values pass through in the order JS sent them.
        val results = getExperimentValues(rustExperiments, saltValuesList)
        return results.map { result ->
            ExperimentData(
                name = result.name,
                value = result.value
            )
        }
    }

    private fun assignExperimentVariationFromRust(
        experimentJson: String,
        deterministicValue: Double
    ): ExperimentData? {
        // A null from the bindings stays null, and assignVariationToExperiment resolves it as JS
        // null.
        val result = assignExperimentVariation(experimentJson, deterministicValue)
        return if (result != null) {
            ExperimentData(
                name = result.name,
                value = result.value
            )
        } else {
            null
        }
    }

    /**
     * Returns epoch seconds. ISO_INSTANT needs a zone such as a trailing Z; text without one is
     * read as a local date-time taken as UTC. Text that neither format accepts gives 0, the same
     * value as a missing date, so the two cases cannot be told apart.
     */
    private fun parseISODateToTimestamp(dateString: String): Long {
        return try {
            // Try parsing ISO 8601 format
            val instant = Instant.from(DateTimeFormatter.ISO_INSTANT.parse(dateString))
            instant.epochSecond
        } catch (e: Exception) {
            try {
                // Fall back to a local date-time read as UTC
                val formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME
                LocalDateTime.parse(dateString, formatter).toEpochSecond(ZoneOffset.UTC)
            } catch (e2: Exception) {
                // Return 0 if parsing fails
                0L
            }
        }
    }

    companion object {
        const val NAME = "ExperimentsModule"
    }
}
