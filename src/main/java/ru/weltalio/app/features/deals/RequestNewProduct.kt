package ru.weltalio.app.features.deals

import ru.weltalio.app.AppContainer

/** Создать новый товар по введённым названию и цене. */
internal suspend fun requestNewProduct(
    container: AppContainer,
    dealId: Int,
    typedName: String,
    typedPrice: String,
): DealDTO = DealDetailApi.newProduct(container.apiClient, dealId, typedName, typedPrice)
