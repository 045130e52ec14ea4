package com.minolio.ecommerce.experiments

/** An experiment's name and the variant chosen for it. */
internal data class ExperimentData(val name: String, val value: String)
