/*
 * Persists the active company slug, the scan code mode and the cached membership list, and exposes
 * each as a StateFlow seeded from storage. setMemberships keeps the active slug valid by calling
 * switchTo. That in turn runs set and setCodeMode, so one membership update can rewrite all three
 * keys.
 */
package ru.weltalio.app.core.store

import android.content.Context
import android.content.SharedPreferences

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

import ru.weltalio.app.core.net.appJson

/** Активная компания = slug — ключ мульти-тенантности. */
class TenantStore(context: Context) {
    private val prefs = context.getSharedPreferences("weltalio.tenant", Context.MODE_PRIVATE)

    private val _companySlug = MutableStateFlow(prefs.getString(KEY_SLUG, null))
    val companySlug: StateFlow<String?> = _companySlug

    private val _codeMode = MutableStateFlow(CodeMode.from(prefs.getString(KEY_CODE_MODE, null)))
    val codeMode: StateFlow<CodeMode> = _codeMode

    private val _memberships = MutableStateFlow(loadMemberships())
    val memberships: StateFlow<List<CompanyMembershipInfo>> = _memberships

    fun set(slug: String?) {
        _companySlug.value = slug
        prefs.edit().also {
            // Removing the key for null makes the next construction read null back rather than a
            // stale slug.
            if (slug != null) it.putString(KEY_SLUG, slug) else it.remove(KEY_SLUG)
        }.apply()
    }

    fun setCodeMode(mode: CodeMode) {
        _codeMode.value = mode
        // Only QR is written as "qr"; every other mode is saved as "barcode".
        prefs.edit().putString(KEY_CODE_MODE, if (mode == CodeMode.QR) "qr" else "barcode").apply()
    }

    fun setMemberships(list: List<CompanyMembershipInfo>) {
        _memberships.value = list
        prefs.edit().putString(KEY_MEMBERSHIPS, appJson.encodeToString(list)).apply()
        // если активного slug нет в новом списке членств — переключиться на первое
        val current = _companySlug.value
        // No switch happens when no company is active. An empty list also leaves the current slug
        // as it is.
        if (current != null && list.none { it.slug == current }) {
            list.firstOrNull()?.let { switchTo(it) }
        }
    }

    fun switchTo(membership: CompanyMembershipInfo) {
        set(membership.slug)
        setCodeMode(CodeMode.from(membership.codeMode))
    }

    fun currentCompanyName(): String? {
        val slug = _companySlug.value ?: return null
        // If the slug has no matching membership, the slug itself is returned as the name.
        return _memberships.value.firstOrNull { it.slug == slug }?.name ?: slug
    }

    private fun loadMemberships(): List<CompanyMembershipInfo> {
        val raw = prefs.getString(KEY_MEMBERSHIPS, null) ?: return emptyList()
        return try {
            // Corrupt or incompatible JSON falls back to an empty list.
            appJson.decodeFromString<List<CompanyMembershipInfo>>(raw)
        } catch (e: Exception) {
            emptyList()
        }
    }

    private companion object {
        const val KEY_SLUG = "tenant.companySlug"
        const val KEY_CODE_MODE = "tenant.codeMode"
        const val KEY_MEMBERSHIPS = "tenant.memberships"
    }
}
