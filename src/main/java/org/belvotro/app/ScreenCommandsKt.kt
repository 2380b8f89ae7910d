/*
 * Allows only a fixed set of Korean and English navigation labels, matched exactly.
 */
@file:JvmName("ScreenCommandsKt")

package org.belvotro.app

fun safeNavigationLabel(name: String): Boolean =
    name in setOf(
        "뒤로", "이전", "닫기", "홈", "메뉴", "검색", "목록", "더 보기",
        "Back", "Close", "Home", "Menu", "Search"
    )
