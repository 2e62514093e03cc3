/*
 * Results of UrlPolicy.decide for a URL: stay in the app, open externally, or block.
 */
package com.selletro.app

enum class Navigation {
    InApp,
    External,
    Blocked,
}
