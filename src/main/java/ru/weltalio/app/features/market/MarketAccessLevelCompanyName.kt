/*
 * Function object giving a company's display text: its name, unchanged.
 */
package ru.weltalio.app.features.market

object MarketAccessLevelCompanyName : (LevelCompanyDTO) -> CharSequence {
    override fun invoke(company: LevelCompanyDTO): CharSequence {
        return company.name
    }
}
