package com.renratia.utils

/**
 * Free-form JSON data under a "data" key; DynamicJsonAdapter reads and writes it.
 */
data class Dynamic(val data: Map<String, Any>)
