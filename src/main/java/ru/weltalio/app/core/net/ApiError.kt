/*
 * Defines the network errors shown to users, each with a fixed Russian message. Http prefers a
 * non-empty server message, and Decoding and Network keep the original exception as cause.
 * humanized gives non-ApiError throwables a generic phrase.
 */
package ru.weltalio.app.core.net

sealed class ApiError(message: String) : Exception(message) {
    object InvalidResponse : ApiError("Некорректный ответ сервера.")
    object SessionExpired : ApiError("Сессия истекла, нужно войти заново.")
    object NoConnection : ApiError("Нет соединения с интернетом.")
    /**
     * For example, status 503 with an empty serverMessage gives "Ошибка сервера (503).".
     */
    class Http(val status: Int, val body: String?, val serverMessage: String?) : ApiError(
        serverMessage?.takeIf { it.isNotEmpty() } ?: "Ошибка сервера ($status)."
    )
    class Decoding(cause: Throwable) : ApiError("Не удалось обработать ответ сервера.") {
        init { initCause(cause) }
    }
    class Network(cause: Throwable) : ApiError("Ошибка сети. Проверьте соединение.") {
        init { initCause(cause) }
    }
}

/**
 * Текст ошибки для пользователя: у [ApiError] — его сообщение (у Http — сообщение сервера),
 * у прочих — общее предложение.
 */
fun humanized(e: Throwable): String =
    if (e is ApiError) e.message.orEmpty() else "Что-то пошло не так. Попробуйте ещё раз."

/**
 * Both functions compile to a static humanized(Throwable) in the same file class, so this rename
 * avoids a JVM signature clash.
 */
@JvmName("humanizedOf")
fun Throwable.humanized(): String = humanized(this)
