/*
 * Tabs of the signed-in screen, in display order; each ordinal is its tab index.
 */
package ai.renmelin.mobile

enum class Page(val label: String) { HOME("Home"), CHAT("Chat"), SHOPPING("Shop"), PANTRY("Pantry"), RECIPES("Recipes"), HOUSEHOLD("Household"), HELP("Help") }
