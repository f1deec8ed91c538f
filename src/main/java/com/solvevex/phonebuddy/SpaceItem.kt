/*
 * Holds a space name together with an integer count.
 */
package com.solvevex.phonebuddy

data class SpaceItem(val name: String, val count: Int)
