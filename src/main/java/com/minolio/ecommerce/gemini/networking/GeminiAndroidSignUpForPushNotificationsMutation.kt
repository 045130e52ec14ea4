/*
 * Defines one GraphQL mutation for the Apollo client, which sends a push subscription token and
 * related identifiers and reads back the server's deviceUuid. The constructor arguments become the
 * operation variables. composeRequestBody hands this object to OperationRequestBodyComposer, which
 * combines variables() with queryDocument() into the JSON request body. On the way back, every
 * parse overload ends in SimpleOperationResponseParser, which uses responseFieldMapper() to build
 * Data and its nested SignUpForPushNotifications. deviceUuid and externalDeviceId are wrapped in
 * Input, so leaving them absent drops them from the request entirely instead of sending null.
 */
package com.minolio.ecommerce.gemini.networking

import com.apollographql.apollo.api.Input
import com.apollographql.apollo.api.Mutation
import com.apollographql.apollo.api.Operation
import com.apollographql.apollo.api.OperationName
import com.apollographql.apollo.api.Response
import com.apollographql.apollo.api.ResponseField
import com.apollographql.apollo.api.ScalarTypeAdapters
import com.apollographql.apollo.api.internal.InputFieldMarshaller
import com.apollographql.apollo.api.internal.InputFieldWriter
import com.apollographql.apollo.api.internal.OperationRequestBodyComposer
import com.apollographql.apollo.api.internal.QueryDocumentMinifier
import com.apollographql.apollo.api.internal.ResponseFieldMapper
import com.apollographql.apollo.api.internal.ResponseFieldMarshaller
import com.apollographql.apollo.api.internal.ResponseReader
import com.apollographql.apollo.api.internal.ResponseWriter
import com.apollographql.apollo.api.internal.SimpleOperationResponseParser
import com.minolio.ecommerce.gemini.networking.type.PushTokenType
import okio.Buffer
import okio.BufferedSource
import okio.ByteString

/**
 * The required arguments have no defaults and must always be passed, matching the non-null (!)
 * variables in QUERY_DOCUMENT; the two Input arguments default to Input.absent() and are then
 * skipped by both valueMap and the marshaller.
 */
data class GeminiAndroidSignUpForPushNotificationsMutation(
  val deviceUuid: Input<String> = Input.absent(),
  val externalDeviceId: Input<String> = Input.absent(),
  val subscriptionToken: String,
  val oneSignalSubscriptionId: String,
  val tokenType: PushTokenType,
  val subscribed: Boolean
) : Mutation<GeminiAndroidSignUpForPushNotificationsMutation.Data,
    GeminiAndroidSignUpForPushNotificationsMutation.Data, Operation.Variables>
{
  @Transient
  private val variables = object : Operation.Variables() {
    override fun valueMap(): Map<String, Any?> {
      val result = mutableMapOf<String, Any?>()
      // Optional inputs are only sent when explicitly defined
      if (deviceUuid.defined) {
        result["deviceUuid"] = deviceUuid.value
      }
      if (externalDeviceId.defined) {
        result["externalDeviceId"] = externalDeviceId.value
      }
      result["subscriptionToken"] = subscriptionToken
      result["oneSignalSubscriptionId"] = oneSignalSubscriptionId
      result["tokenType"] = tokenType
      result["subscribed"] = subscribed
      return result
    }

    // Writes the same keys as valueMap in the same conditional way; a variable added to one must
    // be added to the other or the map and the request JSON will disagree.
    override fun marshaller(): InputFieldMarshaller = object : InputFieldMarshaller {
      override fun marshal(writer: InputFieldWriter) {
        if (deviceUuid.defined) {
          writer.writeString("deviceUuid", deviceUuid.value)
        }
        if (externalDeviceId.defined) {
          writer.writeString("externalDeviceId", externalDeviceId.value)
        }
        writer.writeString("subscriptionToken", subscriptionToken)
        writer.writeString("oneSignalSubscriptionId", oneSignalSubscriptionId)
        // The enum goes over the wire as its rawValue string, which is how GraphQL enums are
        // encoded in JSON variables.
        writer.writeString("tokenType", tokenType.rawValue)
        writer.writeBoolean("subscribed", subscribed)
      }
    }
  }

  override fun variables(): Operation.Variables = variables

  override fun name(): OperationName = OPERATION_NAME

  override fun operationId(): String = OPERATION_ID

  override fun queryDocument(): String = QUERY_DOCUMENT

  /**
   * Data is both the raw and the wrapped type here, so the input is returned unchanged and a null
   * data block stays null.
   */
  override fun wrapData(data: Data?): Data? = data

  override fun parse(source: BufferedSource, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Data> =
      SimpleOperationResponseParser.parse(source, this, scalarTypeAdapters)

  override fun parse(byteString: ByteString, scalarTypeAdapters: ScalarTypeAdapters):
      Response<Data> =
      parse(Buffer().write(byteString), scalarTypeAdapters)

  override fun parse(source: BufferedSource): Response<Data> = parse(source,
      ScalarTypeAdapters.DEFAULT)

  override fun parse(byteString: ByteString): Response<Data> = parse(byteString,
      ScalarTypeAdapters.DEFAULT)

  /**
   * autoPersistQueries is false and withQueryDocument is true, so the default bodies always carry
   * the full query text rather than relying on OPERATION_ID alone.
   */
  override fun composeRequestBody(scalarTypeAdapters: ScalarTypeAdapters): ByteString =
      OperationRequestBodyComposer.compose(
          operation = this,
          autoPersistQueries = false,
          withQueryDocument = true,
          scalarTypeAdapters = scalarTypeAdapters
      )

  override fun composeRequestBody(): ByteString =
      OperationRequestBodyComposer.compose(
          operation = this,
          autoPersistQueries = false,
          withQueryDocument = true,
          scalarTypeAdapters = ScalarTypeAdapters.DEFAULT
      )

  /**
   * Lets the caller choose the persisted-query mode; for example, autoPersistQueries true with
   * withQueryDocument false produces a body without the document text.
   */
  override fun composeRequestBody(
    autoPersistQueries: Boolean,
    withQueryDocument: Boolean,
    scalarTypeAdapters: ScalarTypeAdapters
  ): ByteString =
      OperationRequestBodyComposer.compose(
          operation = this,
          autoPersistQueries = autoPersistQueries,
          withQueryDocument = withQueryDocument,
          scalarTypeAdapters = scalarTypeAdapters
      )

  override fun responseFieldMapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { reader ->
    Data(reader)
  }

  data class Data(
    val signUpForPushNotifications: SignUpForPushNotifications?
  ) : Operation.Data {
    override fun marshaller(): ResponseFieldMarshaller = object : ResponseFieldMarshaller {
      override fun marshal(writer: ResponseWriter) {
        // A null signUpForPushNotifications is written as a null object instead of being omitted.
        writer.writeObject(RESPONSE_FIELDS[0], signUpForPushNotifications?.marshaller())
      }
    }

    companion object {
      /**
       * The arguments map describes the input object, and each entry is a Variable reference that
       * is resolved by name against valueMap, so these names must match its keys; true marks the
       * field nullable.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forObject("signUpForPushNotifications", "signUpForPushNotifications",
              mapOf<String, Any?>(
                "input" to mapOf<String, Any?>(
                  "deviceUuid" to mapOf<String, Any?>(
                      "kind" to "Variable",
                      "variableName" to "deviceUuid"
                  ),
                  "externalDeviceId" to mapOf<String, Any?>(
                      "kind" to "Variable",
                      "variableName" to "externalDeviceId"
                  ),
                  "subscriptionToken" to mapOf<String, Any?>(
                      "kind" to "Variable",
                      "variableName" to "subscriptionToken"
                  ),
                  "oneSignalSubscriptionId" to mapOf<String, Any?>(
                      "kind" to "Variable",
                      "variableName" to "oneSignalSubscriptionId"
                  ),
                  "tokenType" to mapOf<String, Any?>(
                      "kind" to "Variable",
                      "variableName" to "tokenType"
                  ),
                  "subscribed" to mapOf<String, Any?>(
                      "kind" to "Variable",
                      "variableName" to "subscribed"
                  )
                )
              ),
              true, null)
      )

      operator fun invoke(reader: ResponseReader): Data = reader.run {
        Data(
            signUpForPushNotifications = readObject<SignUpForPushNotifications>(RESPONSE_FIELDS[0]) {
              reader -> SignUpForPushNotifications(reader)
            }
        )
      }

      /**
       * Builds the same Data as responseFieldMapper(), for callers that need a mapper without an
       * operation instance.
       */
      fun Mapper(): ResponseFieldMapper<Data> = ResponseFieldMapper { reader ->
        Data.invoke(reader)
      }
    }
  }

  /**
   * The __typename default only applies when the object is built by hand; parsed instances take
   * the value from the response.
   */
  data class SignUpForPushNotifications(
    val __typename: String = "PushSubscriptionResponse",
    val deviceUuid: String?
  ) {
    fun marshaller(): ResponseFieldMarshaller = object : ResponseFieldMarshaller {
      override fun marshal(writer: ResponseWriter) {
        writer.writeString(RESPONSE_FIELDS[0], __typename)
        writer.writeString(RESPONSE_FIELDS[1], deviceUuid)
      }
    }

    companion object {
      /**
       * invoke and marshaller index this array by position, so entry 0 must stay __typename and
       * entry 1 deviceUuid; false marks __typename non-nullable and true lets deviceUuid be null.
       */
      private val RESPONSE_FIELDS: Array<ResponseField> = arrayOf(
          ResponseField.forString("__typename", "__typename", null, false, null),
          ResponseField.forString("deviceUuid", "deviceUuid", null, true, null)
      )

      /**
       * The !! on __typename throws if the response omits it, which is consistent with its
       * non-nullable field declaration.
       */
      operator fun invoke(reader: ResponseReader): SignUpForPushNotifications = reader.run {
        SignUpForPushNotifications(
            __typename = readString(RESPONSE_FIELDS[0])!!,
            deviceUuid = readString(RESPONSE_FIELDS[1])
        )
      }

      fun Mapper(): ResponseFieldMapper<SignUpForPushNotifications> = ResponseFieldMapper { reader
        -> SignUpForPushNotifications.invoke(reader) }
    }
  }

  companion object {
    /**
     * A fixed identifier returned by operationId(); it goes into the request only through
     * OperationRequestBodyComposer.
     */
    const val OPERATION_ID: String =
        "a56d615c7c8822f782f1c6d3e0efcbcbef7984c6f32dc3e78db477e480bd1f48"

    /**
     * The ${'$'} escapes produce literal $ signs, because a bare $ would start a Kotlin string
     * template; minify runs once when the companion is initialised.
     */
    val QUERY_DOCUMENT: String = QueryDocumentMinifier.minify(
        """
        |mutation GeminiAndroidSignUpForPushNotifications(${'$'}deviceUuid: String, ${'$'}externalDeviceId: String, ${'$'}subscriptionToken: String!, ${'$'}oneSignalSubscriptionId: String!, ${'$'}tokenType: PushTokenType!, ${'$'}subscribed: Boolean!) {
        |  signUpForPushNotifications(input: {deviceUuid: ${'$'}deviceUuid, externalDeviceId: ${'$'}externalDeviceId, subscriptionToken: ${'$'}subscriptionToken, oneSignalSubscriptionId: ${'$'}oneSignalSubscriptionId, tokenType: ${'$'}tokenType, subscribed: ${'$'}subscribed}) {
        |    __typename
        |    deviceUuid
        |  }
        |}
        """.trimMargin())

    /**
     * This name must match the mutation name declared in QUERY_DOCUMENT.
     */
    val OPERATION_NAME: OperationName = object : OperationName {
      override fun name(): String = "GeminiAndroidSignUpForPushNotifications"
    }
  }
}
