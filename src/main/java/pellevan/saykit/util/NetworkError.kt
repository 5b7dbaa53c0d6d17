/*
 * Rewraps an IOException, keeping its message and keeping the original as cause.
 */
package pellevan.saykit.util

import java.io.IOException

class NetworkError(cause: IOException) : IOException(cause.message, cause)
