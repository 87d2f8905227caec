/*
 * Looks up a transaction's receipt by hash, blocking until the given node answers.
 */
package com.example.kyrowallet

import org.web3j.protocol.Web3j

internal fun sendBnbReceipt(
    web3: Web3j,
    hash: String
) = web3.ethGetTransactionReceipt(hash)
    .send()
    .transactionReceipt
