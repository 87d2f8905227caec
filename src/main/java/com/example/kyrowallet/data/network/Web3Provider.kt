/*
 * Provides one Web3j client per chain. Each client is created on first use and bound to the first
 * RPC node in its list that answers a block-number request.
 */
package com.example.kyrowallet.data.network

import org.web3j.protocol.Web3j
import org.web3j.protocol.http.HttpService

object Web3Provider {

    // ── RPC список Binance Smart Chain ────────────────────────
    private val bscNodes = listOf(
        "https://bsc-dataseed.binance.org/",
        "https://rpc.ankr.com/bsc",
        "https://1rpc.io/bnb"
    )

    // ── RPC список Ethereum Mainnet ───────────────────────────
    private val ethNodes = listOf(
        "https://cloudflare-eth.com",
        "https://ethereum.publicnode.com",
        "https://rpc.builder0x69.io"
    )

    /**
     * The node probe runs at first access, on the caller's thread. If every node fails, lazy
     * rethrows, and the next access retries.
     */
    val web3bsc: Web3j by lazy { buildWithFallback(bscNodes) }
    val web3eth: Web3j by lazy { buildWithFallback(ethNodes) }

    /**
     * Nodes are tried in list order. Any exception from the blocking probe moves on to the next
     * node.
     */
    private fun buildWithFallback(nodes: List<String>): Web3j {
        for (node in nodes) {
            try {
                val web3j = Web3j.build(HttpService(node))
                web3j.ethBlockNumber().send()
                return web3j
            } catch (e: Exception) {
                continue
            }
        }
        throw RuntimeException("No RPC available")
    }
}
