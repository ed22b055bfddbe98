/*
 * A household member's uid, email and role.
 */
package ai.renmelin.mobile

data class HouseholdMember(val uid: String, val email: String, val role: String)
