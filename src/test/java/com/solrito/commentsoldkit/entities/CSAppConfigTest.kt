/*
 * Parses CSAppConfig from hand-written JSON with a plain Gson and checks its derived getters:
 * supported countries, profile links, isSquareEnabled, isVersionFieldsValid, tint color,
 * onboarding type and feature flags. Robolectric supplies the application context that
 * getProfileLinks needs. Each case pins down how a missing, empty or odd field is read, so a
 * change to the config's parsing rules shows up here first.
 */
package com.solrito.commentsoldkit.entities

import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CSAppConfigTest {
    private fun parse(json: String) = Gson().fromJson(json, CSAppConfig::class.java)

    @Test
    fun countriesKeepUsAndSkipUnknownCodes() {
        // US is present though not listed, the unknown XX is dropped, and lower-case ca adds
        // nothing beyond CA; an empty object still yields US alone.
        assertEquals(setOf(CSCountry.US, CSCountry.CA), parse("""{"countries":["CA","XX","ca"]}""").supportedCountries)
        assertEquals(setOf(CSCountry.US), parse("{}").supportedCountries)
    }

    @Test
    fun privacyPolicyLinkComesFirstOnce() {
        // The link titled App Privacy Policy moves ahead of Help and its URL is replaced by
        // APP_PRIVACY_POLICY_URL plus demoshop; with no links at all, one link is still given.
        val config = parse("""{"profile_links":[{"title":"Help","url":"https://help/"},
            {"title":"App Privacy Policy","url":"https://old/"}]}""")
        val links = config.getProfileLinks(RuntimeEnvironment.getApplication())
        assertEquals(listOf("App Privacy Policy", "Help"), links.map { it.title })
        assertEquals(CSAppConfig.APP_PRIVACY_POLICY_URL + "demoshop", links[0].url)
        assertEquals(1, parse("{}").getProfileLinks(RuntimeEnvironment.getApplication()).size)
    }

    @Test
    fun squareAndVersionFieldRules() {
        assertTrue(parse("""{"square_application_id":"sq0"}""").isSquareEnabled)
        // Both the literal text "null" and an empty ID turn the flag off.
        assertFalse(parse("""{"square_application_id":"null"}""").isSquareEnabled)
        assertFalse(parse("""{"square_application_id":""}""").isSquareEnabled)
        // The Android minimum version must be present and non-empty; an empty object fails too.
        assertTrue(parse("""{"minimum_app_versions":{"android":"2.1"}}""").isVersionFieldsValid)
        assertFalse(parse("""{"minimum_app_versions":{"android":""}}""").isVersionFieldsValid)
        assertFalse(parse("{}").isVersionFieldsValid)
    }

    @Test
    fun featureFlagsAndColorsParse() {
        val config = parse("""{"colors":{"tint":"#FF0000"},"onboarding_screen_type":"half_height",
            "feature_flags":{"android":{"shop_tab_enabled":true,"cms_pages":{"enabled":true,"min_kit_version":2}}}}""")
        // A six-digit hex tint parses with full alpha.
        assertEquals(0xFFFF0000.toInt(), config.colors.tintColorInt)
        assertEquals(CSOnboardingScreenType.HALF_HEIGHT, config.onboardingScreen)
        assertEquals(true, config.featureFlags?.android?.shopTabEnabled)
        // Enabled alone is not enough: with min_kit_version 2, isKitVersionValid is false.
        assertFalse(config.featureFlags!!.android!!.cmsPages!!.isKitVersionValid)
    }
}
