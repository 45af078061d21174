package ru.weltalio.app.features.market

// Default content type of the orders list: none for every order.
object MarketOrdersNoKey : Function1<OrderDTO, Any?> {
    /**
     * Returning null puts every order under one shared content type.
     */
    override fun invoke(item: OrderDTO): Any? = null
}
