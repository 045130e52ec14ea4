/*
 * One named experiment variant with its numeric weight, passed unchanged to the bindings.
 */
package com.minolio.ecommerce.experiments

internal data class Variation(
    val name: String,
    val weight: Double
)
