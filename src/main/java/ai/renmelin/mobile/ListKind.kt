/*
 * The two item lists with display labels, named to match the Page entries SHOPPING and PANTRY.
 */
package ai.renmelin.mobile

enum class ListKind(val label: String) { SHOPPING("Shopping list"), PANTRY("Pantry") }
