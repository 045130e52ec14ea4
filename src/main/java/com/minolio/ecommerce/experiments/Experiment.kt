/*
 * Experiment record built from JS input: name, timestamps, weighted variants.
 */
package com.minolio.ecommerce.experiments

internal data class Experiment(
    val name: String,
    val startDate: Long,
    val endDate: Long,
    val variants: List<Variation>
)
