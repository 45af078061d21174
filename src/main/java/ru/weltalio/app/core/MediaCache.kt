package ru.weltalio.app.core

import android.content.Context
import coil.imageLoader

/** Кеш картинок Coil: сброс устаревших адресов и ревизия для перезагрузки картинки. */
object MediaCache {
    /** Убрать [urls] из памяти и с диска, чтобы следующая загрузка пошла в сеть. */
    fun evict(context: Context, urls: List<String>) {
        val loader = context.imageLoader
        loader.memoryCache?.let { cache -> cache.keys.filter { it.key in urls }.forEach { cache.remove(it) } }
        loader.diskCache?.let { cache -> urls.forEach { cache.remove(it) } }
    }

    /** Следующая ревизия картинки (параметр, который делает её адрес новым). */
    fun nextRevision(prev: Long?): Long = (prev ?: 0L) + 1
}
