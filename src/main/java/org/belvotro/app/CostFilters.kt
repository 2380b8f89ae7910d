/*
 * Groups cost filter values as strings, with period defaulting to "month" and every other field
 * empty.
 */
package org.belvotro.app

data class CostFilters(
  val period: String = "month",
  val startDate: String = "",
  val endDate: String = "",
  val model: String = "",
  val user: String = "",
  val stage: String = "",
  val reasoning: String = "",
  val status: String = "",
)
