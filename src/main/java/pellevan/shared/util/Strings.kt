/*
 * String helpers: toString for any value, null included, and trim, with blank giving null.
 */
package pellevan.shared.util

val Any?.asString: String get() = toString()

val String?.trimOrNullIfBlank: String? get() = this?.trim()?.ifEmpty { null }
