/*
 * Holds two contract addresses, ROUTER and WBNB, as compile-time string constants.
 */
package com.example.kyrowallet.ui.swap

object PancakeConfig {
        const val ROUTER = "0x10ED43C718714eb63d5aA57B78B54704E256024E"
        const val WBNB = "0xbb4CdB9CBd36B01bD1cBaEBF2De08d9173bc095c"
}
