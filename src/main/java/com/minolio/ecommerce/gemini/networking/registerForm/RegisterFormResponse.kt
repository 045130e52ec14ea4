/*
 * The registration form parsed from the API: an identifier and ordered fields, each with
 * validators, flags and optional choices, or else an error message.
 */
package com.minolio.ecommerce.gemini.networking.registerForm

data class Validator(val name: String, val argument: String?)

data class FormField(
    val name: String,
    val type: String,
    val validators: MutableList<Validator>,
    val confirmable: Boolean,
    val required: Boolean,
    val options: List<String>?
)

abstract class RegisterFormResponse {
    data class Success(val identifier: String, val fields: List<FormField>) : RegisterFormResponse()
    data class Error(val message: String) : RegisterFormResponse()
}
