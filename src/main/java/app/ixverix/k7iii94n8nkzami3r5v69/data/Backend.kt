/*
 * Server constants; SITE_URL appends a country path segment to BASE_URL.
 */
package app.ixverix.k7iii94n8nkzami3r5v69.data

object Backend {
    const val BASE_URL = "https://app.example"
    const val SITE_URL = "$BASE_URL/mw"
    const val COUNTRY = "mw"
}
