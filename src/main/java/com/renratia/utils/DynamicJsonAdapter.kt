/*
 * Converts the Dynamic type to and from a JSON object whose only recognized key is "data", holding
 * a string-keyed map. The contents of that map are handled entirely by a Moshi map adapter built
 * once in the constructor. Any other keys are skipped when reading.
 */
package com.renratia.utils

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

@Suppress("DEPRECATION", "ClassName", "unused")
class DynamicJsonAdapter(
    moshi: Moshi
) : JsonAdapter<Dynamic>() {
    /**
     * With these options, selectName returns 0 for "data" and -1 for any other key.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("data")

    private val mapOfStringAnyAdapter: JsonAdapter<Map<String, Any>> = moshi.adapter(Types.newParameterizedType(MutableMap::class.java, String::class.java, Any::class.java), emptySet(), "data")

    override fun toString(): String = "GeneratedJsonAdapter(Dynamic)"

    override fun fromJson(reader: JsonReader): Dynamic {
        var data__: Map<String, Any>? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(this.options)) {
                // An explicit JSON null under "data" throws. If "data" appears twice, the last
                // value wins.
                0 -> data__ = mapOfStringAnyAdapter.fromJson(reader) ?: throw Util.unexpectedNull("data_", "data", reader)
                -1 -> {
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }

        reader.endObject()
        // A missing "data" key throws, so every Dynamic returned here has a non-null map.
        return Dynamic(
                data__ ?: throw Util.missingProperty("data_", "data", reader))
    }

    override fun toJson(writer: JsonWriter, value_: Dynamic?) {
        if (value_ == null) {
            // This adapter rejects null values; to write a nullable Dynamic, wrap the adapter with
            // nullSafe().
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }

        writer.beginObject()
        writer.name("data")
        mapOfStringAnyAdapter.toJson(writer, value_.data)
        writer.endObject()
    }
}
