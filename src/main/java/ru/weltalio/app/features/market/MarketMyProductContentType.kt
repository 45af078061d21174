package ru.weltalio.app.features.market

// Тип содержимого элемента ленивого списка по его индексу.
internal class MarketMyProductContentType(
    private val contentType: (MyProductDTO) -> Any?,
    private val items: List<MyProductDTO>
) : (Int) -> Any? {
    /**
     * The index must come from this same items list, or items[index] throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
