package ru.weltalio.app.features.donors

// Тип содержимого элемента списка фото по умолчанию: всегда null.
object DonorCreateScreenDefaultContentType : Function1<Any?, Nothing?> { override fun invoke(p1: Any?): Nothing? = null }
