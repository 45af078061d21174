/*
 * Lists the HTTP verbs an Endpoint may use, with GET as its default.
 */
package ru.weltalio.app.core.net

enum class HttpMethod { GET, POST, PATCH, PUT, DELETE }
