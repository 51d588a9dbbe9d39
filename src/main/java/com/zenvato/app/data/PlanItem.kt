/*
 * Plain value type holding a plan's name, price and period as text.
 */
package com.zenvato.app.data

data class PlanItem(val name: String, val price: String, val period: String)
